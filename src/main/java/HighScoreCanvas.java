/*
 * Keeps a six-entry high-score table in a record store as one record of int score and UTF name
 * pairs, loaded in the constructor and rewritten whenever a name is saved. insertScore shifts
 * lower entries down, places the new score and shows a name form. That form's save command writes
 * the table back and shows this canvas, whose back command returns to the screen last passed to
 * insertScore or showHighScores. The background image is held only while the canvas is shown.
 */
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.TextField;
import javax.microedition.rms.RecordStore;

public class HighScoreCanvas extends Canvas implements CommandListener
{
	public final String storeName = "Caveman HighScore";
	public final int maxEntries = 6;
	public Image background;

	public String names[];
	public int scores[];
	private Command saveCommand = new Command(StringTable.get(8), Command.BACK, 1);
	private Command backCommand = new Command(StringTable.get(9), Command.BACK, 1);
	public GameMidlet midlet;
	public Displayable returnScreen = null;
	public int newEntryIndex;
	public TextField nameField;
	
	public HighScoreCanvas(GameMidlet parent)
	{
		addCommand(backCommand);
		setCommandListener(this);
		midlet = parent;
		names = new String[maxEntries];
		scores = new int[maxEntries];
		RecordStore store = null;
		int i;

		try
		{
			byte buffer[];
			store = RecordStore.openRecordStore(storeName, true);

			//If record is not valid, rebuild it
			if (store.getNumRecords() != 1)
			{
				// Any record count other than one, including a new empty store, rebuilds the store
				// with six zero scores. Deleting it first lets the single new record get ID 1,
				// which both loading and saving address.
				store.closeRecordStore();
				RecordStore.deleteRecordStore(storeName);
				RecordStore store2 = RecordStore.openRecordStore(storeName, true);
				ByteArrayOutputStream baos = new ByteArrayOutputStream();
				DataOutputStream dos = new DataOutputStream(baos);
				String emptyName = StringTable.get(16);
	
				for(i = 0; i < maxEntries; i++)
				{
					scores[i] = 0;
					names[i] = emptyName;
					dos.writeInt(0);
					dos.writeUTF(emptyName);
				}
	
				buffer = baos.toByteArray();
				store2.addRecord(buffer, 0, buffer.length);
				store2.closeRecordStore();
			}
			else
			{
				ByteArrayInputStream bais;
				DataInputStream dis;
				// The record is read as six int and UTF pairs in the order they were written.
				bais = new ByteArrayInputStream(store.getRecord(1));
				dis = new DataInputStream(bais);
	
				for(i = 0; i < maxEntries; i++)
				{
					scores[i] = dis.readInt();
					names[i] = dis.readUTF();
				}
	
				store.closeRecordStore();
			}
		}
		catch (Exception e)
		{
			System.out.println(e.toString());
			e.printStackTrace();
		}
	}
	
	public void showNotify()
	{
		//Load images
		try
		{
			background = Image.createImage("/images/highscores.png");
		}
		catch (Exception e) {}
	}
	public void hideNotify()
	{
		background = null;
		System.gc();
	}
	
	public void commandAction(Command c, Displayable s)
	{
		if (c == saveCommand)
		{
			try
			{
				int i;

				// nameField and newEntryIndex are set only by insertScore, so this branch runs
				// after that form was shown.
				if (nameField.getString().length() > 0)
					names[newEntryIndex] = nameField.getString();
				else
					names[newEntryIndex] = " ";

				RecordStore store = RecordStore.openRecordStore(storeName, true);
			
				ByteArrayOutputStream baos = new ByteArrayOutputStream();
				DataOutputStream dos = new DataOutputStream(baos);
	
				for(i = 0; i < maxEntries; i++)
				{
					dos.writeInt(scores[i]);
					dos.writeUTF(names[i]);
				}
	
				byte buffer[] = baos.toByteArray();
				// Overwrites record 1 in place, which the constructor makes sure exists.
				store.setRecord(1, buffer, 0, buffer.length);
				store.closeRecordStore();
			}
			catch (Exception e)
			{
				System.out.println(e.toString());
				e.printStackTrace();
			}

			Display.getDisplay(midlet).setCurrent(this);
		}
		else if (c == backCommand)
			Display.getDisplay(midlet).setCurrent(returnScreen);
	}
	
	public void paint(Graphics g)
	{
		int i;
		int x = 5, y = 5;

		g.setColor(0x00000000);
		g.fillRect(0, 0, getWidth(), getHeight());

		g.drawImage(background, 0, 0, Graphics.TOP | Graphics.LEFT);

		y += 25;
		g.setColor(0x00FFFFFF);

		Font f = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_MEDIUM);
		g.setFont(f);

		//Draw placings
		for(i = 0; i < maxEntries; i++)
		{
			g.drawString((i + 1) + ". " + names[i], x, y, Graphics.TOP | Graphics.LEFT);
			g.drawString(scores[i] + "", getWidth() - x, y, Graphics.TOP | Graphics.RIGHT);
			// Rows start at y 30 and step by the font height plus 2 pixels.
			y += f.getHeight() + 2;
		}
	}
	
	public boolean insertScore(int value, Displayable parent)
	{
		int i, j;
		returnScreen = parent;

		for(i = 0; i < maxEntries; i++)
		{
			// The strict comparison puts a tie below the older entry: with scores 500, 300, 200, a
			// new 300 goes to index 2. A score of 0 never enters a table of zeros.
			if (value > scores[i])
			{
				//Display the name entry box
				Form form;

				//Move older scores down
				for(j = maxEntries - 1; j > i; j--)
				{
					// Copying from the bottom up drops the last entry and moves each row before it
					// is overwritten.
					scores[j] = scores[j - 1];
					names[j] = names[j - 1];
				}

				newEntryIndex = i;
				scores[i] = value;

				form = new Form(StringTable.get(17));
				String scoreStrings[] = { i + 1 + "", value + "" };
				// The label is formatted with the 1-based place and the score, and the name is
				// limited to 10 characters.
				nameField = new TextField(StringTable.format(18, scoreStrings), "", 10, TextField.ANY);
				form.append(nameField);
				form.addCommand(saveCommand);
				form.setCommandListener(this);
				Display.getDisplay(midlet).setCurrent(form);

				// True tells the caller the name form now holds the display; false leaves the
				// display unchanged.
				return true;
			}
		}

		return false;
	}
	
	public void showHighScores(Displayable parent)
	{
		returnScreen = parent;
		Display.getDisplay(midlet).setCurrent(this);
	}
}
