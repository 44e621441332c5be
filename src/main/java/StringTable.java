import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.Vector;

/**
 * The game's texts, read from a UTF-8 resource in which line n holds string n.
 */
public class StringTable
{
	private static String strings[] = new String[0];

	/**
	 * Reads every line of the resource, replacing the table.
	 */
	public static void load(String resource) throws Exception
	{
		InputStream is = StringTable.class.getResourceAsStream(resource);
		InputStreamReader reader = new InputStreamReader(is, "UTF-8");
		Vector lines = new Vector();
		StringBuffer line = new StringBuffer();
		int c;

		while ((c = reader.read()) != -1)
		{
			if (c == '\n')
			{
				lines.addElement(line.toString());
				line.setLength(0);
			}
			else if (c != '\r')
				line.append((char)c);
		}

		if (line.length() > 0)
			lines.addElement(line.toString());

		reader.close();
		strings = new String[lines.size()];
		lines.copyInto(strings);
	}

	public static String get(int index)
	{
		return strings[index];
	}

	/**
	 * The string with each {n} replaced by args[n]. Example: "Level {0}" with { "3" } gives
	 * "Level 3".
	 */
	public static String format(int index, String args[])
	{
		String text = get(index);

		for (int i = 0; i < args.length; i++)
		{
			String key = "{" + i + "}";
			int at = text.indexOf(key);

			if (at >= 0)
				text = text.substring(0, at) + args[i] + text.substring(at + key.length());
		}

		return text;
	}
}
