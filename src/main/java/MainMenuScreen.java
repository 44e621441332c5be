/*
 * Runs the start-up sequence and the main menu. tick, which counts 50 ms per call, moves phase
 * from the brand logo (0) to the second logo (1) to the splash with the menu ready (2). Phase 3
 * plays a reveal animation and then starts the game. The constructor loads images, reads the
 * settings and level bytes from two record stores, and builds the forms and lists. commandAction
 * switches between those screens, and saveSettings and saveLevel write the bytes back.
 */
import java.util.Timer;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Choice;
import javax.microedition.lcdui.ChoiceGroup;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.List;
import javax.microedition.rms.RecordStore;

public class MainMenuScreen extends Canvas implements CommandListener
{
	public byte phase;
	public Image msLogo;
	public Image brandLogo = null;
	public short screenHeight;
	public short screenWidth;
	public static Command backCommand = new Command(StringTable.get(9), Command.BACK, 1);
	public static Command saveSettingsCommand = new Command(StringTable.get(8), Command.BACK, 1);
	private Command splashSkipCommand = new Command(StringTable.get(0), Command.OK, 1);
	public static List mainMenu;
	/**
	 * commandAction finds the chosen entry by comparing its text with these positions, and icon0
	 * to icon6 are loaded in the same order, so the order must stay fixed.
	 */
	public static String menuItems[] = 
	{
		StringTable.get(1),
		StringTable.get(2),
		StringTable.get(3),
		StringTable.get(4),
		StringTable.get(5),
		StringTable.get(6),
		StringTable.get(7)
	};
	public boolean menuReady = false;
	public static Image restartIcon;
	public static Image levelIcon;
	public static Image optionsIcon;
	public static Image startIcon;
	public static Form settingsForm;
	public static Form helpForm;
	public static Form aboutForm;
	public static ChoiceGroup settingsChoices;
	public List levelList;
	public GameMidlet midlet;
	public CanvasTickTask tickTask;
	public Timer timer;
	public Image splashImage;
	/**
	 * Inset of the clip window on each side during phase 3.
	 */
	public short revealX = 0, revealY = 0;
	/**
	 * Set by a key or the skip command and cleared by the next tick, which switches to the menu.
	 */
	public boolean returnToMenu;
	public long lastTickTime = 0;
	public boolean canvasShown = true;
	/**
	 * Milliseconds spent in the current logo phase. It is reset only when phase 0 ends.
	 */
	private int elapsedMillis = 0;

	public MainMenuScreen(GameMidlet initParent, boolean showBranding)
	{
		midlet = initParent;
		screenHeight = (short)getHeight();
		screenWidth = (short)getWidth();
		addCommand(splashSkipCommand);
		setCommandListener(this);

		//Try loading images
		try
		{
			splashImage = Image.createImage("/images/splash.png");

			if (showBranding)
			{
				//Load logos
				msLogo = Image.createImage("/images/ms_logo.png");

				try { brandLogo = Image.createImage("/images/brand_logo.png"); }
				catch (Exception e) {}

				// Without a brand logo the sequence starts at the second logo.
				if (brandLogo == null)
					phase = 1;
				else
					phase = 0;
			}
			else
				phase = 2;

			Image menuIcons[] = new Image[7];
			int i;
			
			for(i = 0; i < 7; i++)
			{
				menuIcons[i] = Image.createImage("/images/icon" + i + ".png");
			}

			// icon7 is not part of the menu list and is kept only for restart.
			restartIcon = Image.createImage("/images/icon7.png");
			levelIcon = menuIcons[1];
			optionsIcon = menuIcons[2];
			startIcon = menuIcons[0];
			
			Image settingsIcons[] = new Image[2];
			settingsIcons[0] = Image.createImage("/images/setting_icon0.png");
			settingsIcons[1] = Image.createImage("/images/setting_icon1.png");

			//Free up some memory
			System.gc();

			//Read settings
			byte data[];
			RecordStore store = RecordStore.openRecordStore("settings", true);

			// On first run the default byte 7 sets all three flags: title music, music and paused.
			if (store.getNumRecords() == 0)
			{
				data = new byte[1];
				data[0] = 7;
				store.addRecord(data, 0, 1);
			}
			else
				data = store.getRecord(1);

			store.closeRecordStore();

			// Bit 1 is title music, bit 2 is music and bit 4 is paused, the same layout
			// saveSettings writes.
			PuzzleCanvas.titleMusicOn = ((data[0] & 1) == 1);
			PuzzleCanvas.musicOn = ((data[0] & 2) == 2);
			PuzzleCanvas.paused = ((data[0] & 4) == 4);

			store = RecordStore.openRecordStore("levels", true);

			if (store.getNumRecords() == 0)
			{
				data = new byte[1];
				data[0] = 0;
				store.addRecord(data, 0, 1);
			}
			else
				data = store.getRecord(1);

			store.closeRecordStore();

			// maxLevelReached is a zero-based level index, so the level list offers
			// maxLevelReached + 1 entries.
			PuzzleCanvas.maxLevelReached = data[0];

			//Construct settings form
			settingsForm = new Form(StringTable.get(4));
			String options[] = { StringTable.get(13), StringTable.get(14) };
			// Choice 0 maps to title music and choice 1 to music. saveSettings reads them back by
			// these indices.
			settingsChoices = new ChoiceGroup("", Choice.MULTIPLE, options, settingsIcons);
			settingsChoices.setSelectedIndex(0, PuzzleCanvas.titleMusicOn);
			settingsChoices.setSelectedIndex(1, PuzzleCanvas.musicOn);
			settingsForm.append(settingsChoices);
			settingsForm.addCommand(saveSettingsCommand);
			settingsForm.setCommandListener(this);

			//Construct help form
			helpForm = new Form(StringTable.get(5));
			helpForm.append(StringTable.get(11));
			helpForm.addCommand(backCommand);
			helpForm.setCommandListener(this);

			//Construct about form
			aboutForm = new Form(StringTable.get(6));
			aboutForm.append("CaveMan\n" + midlet.getAppProperty("MIDlet-Version") + "\n" + StringTable.get(12));
			aboutForm.addCommand(backCommand);
			aboutForm.setCommandListener(this);

			//Construct menu
			mainMenu = new List(StringTable.get(0), Choice.IMPLICIT, menuItems, menuIcons);
			mainMenu.setCommandListener(this);

			//Start.. does all the animations for the menu
			timer = new Timer();
			tickTask = new CanvasTickTask(this);

			//Begin animation after 50ms
			timer.schedule(tickTask, 50, 50);

			// Without branding no logo phase runs, so the menu is ready and title music starts
			// here rather than in tick.
			if (phase == 2)
			{
				menuReady = true;
				PuzzleCanvas.playMusic(6, 0);
			}
			
			if (isShown())
				repaint();
		}
		catch (Exception e)
		{
			e.printStackTrace();
		}
	}
	
	public static void saveSettings()
	{
		// Writes only when a choice changed. The paused bit is kept from the current flag.
		if (settingsChoices.isSelected(0) != PuzzleCanvas.titleMusicOn || settingsChoices.isSelected(1) != PuzzleCanvas.musicOn)
		{
			//Save settings
			PuzzleCanvas.titleMusicOn = settingsChoices.isSelected(0);
			PuzzleCanvas.musicOn = settingsChoices.isSelected(1);

			try
			{
				RecordStore store = RecordStore.openRecordStore("settings", true);
				byte data[] = new byte[1];
				data[0] = 0;

				if (PuzzleCanvas.titleMusicOn)
					data[0] |= 1;

				if (PuzzleCanvas.musicOn)
					data[0] |= 2;

				if (PuzzleCanvas.paused)
					data[0] |= 4;

				// Overwrites record 1, which the constructor creates when the store is empty.
				store.setRecord(1, data, 0, 1);
				store.closeRecordStore();
			}
			catch (Exception e)
			{
				e.printStackTrace();
			}
		}
	}

	public void commandAction(Command c, Displayable s)
	{
		if (c == splashSkipCommand)
		{
			// Skipping is ignored until the logos are done.
			if (menuReady)
				returnToMenu = true;
		}
		else if (c == backCommand)
			Display.getDisplay(midlet).setCurrent(mainMenu);
		else if (c == saveSettingsCommand)
		{
			saveSettings();
			
			if (!PuzzleCanvas.titleMusicOn)
				PuzzleCanvas.stopMusic(6);
			else
				PuzzleCanvas.playMusic(6, 0);
		
			Display.getDisplay(midlet).setCurrent(mainMenu);
		}
		else if (c == List.SELECT_COMMAND)
		{
			//Check which list the item was selected from
			if (s == levelList)
			{
				//Check which level was selected
				if (levelList.getString(levelList.getSelectedIndex()).equals(StringTable.get(9)))
					Display.getDisplay(midlet).setCurrent(mainMenu);
				else if (levelList.getSelectedIndex() >= 0)
				{
					// The back entry is appended after the levels, so any other index is the level
					// number: the fourth entry gives startingLevel 3.
					PuzzleCanvas.startingLevel = (byte)levelList.getSelectedIndex();
					phase = 3;
					Display.getDisplay(midlet).setCurrent(this);
				}
			}
			else
			{
				//Check which menu item was selected
				String selectedItem = mainMenu.getString(mainMenu.getSelectedIndex());

				if (selectedItem.equals(menuItems[0]))
				{
					//Start from the first level with the reveal animation
					PuzzleCanvas.startingLevel = 0;
					// Showing this canvas in phase 3 lets tick run the reveal and then start the
					// game.
					Display.getDisplay(midlet).setCurrent(this);
					phase = 3;
				}
				else if (selectedItem.equals(menuItems[1]))
				{
					// Build the level list
					String levelListItems[] = new String[PuzzleCanvas.maxLevelReached + 1];
					Image levelListIcons[] = new Image[levelListItems.length];
					int i;

					for(i = 0; i < levelListItems.length; i++)
					{
						levelListIcons[i] = MainMenuScreen.levelIcon;
						// Labels are 1-based while startingLevel stays zero-based.
						levelListItems[i] = StringTable.format(23, new String[] { (i + 1) + "" });
					}

					levelList = new List(StringTable.get(2), Choice.IMPLICIT, levelListItems, levelListIcons);
					levelList.append(StringTable.get(9), null);
					levelList.setCommandListener(this);
					Display.getDisplay(midlet).setCurrent(levelList);
				}
				else if (selectedItem.equals(menuItems[2]))
				{
					//Show high scores
					midlet.highScores.showHighScores(mainMenu);
				}
				else if (selectedItem.equals(menuItems[3]))
				{
					//Show settings
					Display.getDisplay(midlet).setCurrent(settingsForm);
				}
				else if (selectedItem.equals(menuItems[4]))
				{
					//Show help
					Display.getDisplay(midlet).setCurrent(helpForm);
				}
				else if (selectedItem.equals(menuItems[5]))
				{
					//Show about
					Display.getDisplay(midlet).setCurrent(aboutForm);
				}
				else if (selectedItem.equals(menuItems[6]))
				{
					//Exit
					timer.cancel();
					// This timer is cancelled here because shutdown cancels only the midlet's
					// timer.
					GameMidlet.shutdown();
				}
			}
		}
	}
	
	public static void saveLevel()
	{
		try
		{
			RecordStore store = RecordStore.openRecordStore("levels", true);
			// Stored as one byte, the same size the constructor creates.
			byte data[] = { PuzzleCanvas.maxLevelReached };
			store.setRecord(1, data, 0, 1);
			store.closeRecordStore();
		}
		catch (Exception e)
		{
			e.printStackTrace();
		}
	}

	public void paint(Graphics g)
	{
		switch(phase)
		{
			case 0:
				//Draw brand logo

				// Logo on white background
				g.setColor(0xFFFFFF);
				g.fillRect(0, 0, screenWidth, screenHeight);
				g.drawImage(brandLogo, screenWidth / 2, screenHeight / 2, Graphics.HCENTER | Graphics.VCENTER);
			break;
			case 1:
				//Draw second logo

				// Logo on white background
				g.setColor(0xFFFFFF);
				g.fillRect(0, 0, screenWidth, screenHeight);
				g.drawImage(msLogo, screenWidth >> 1, screenHeight >> 1, Graphics.HCENTER | Graphics.VCENTER);
			break;
			case 2:
				//Draw splash image
				g.setColor(0x0);
				g.fillRect(0, 0, screenWidth, screenHeight);
				g.drawImage(splashImage, screenWidth / 2, screenHeight / 2, Graphics.HCENTER | Graphics.VCENTER);
			break;
			case 3:
				//Draw splash animation
				g.setColor(0xFFFFFF);
				g.fillRect(0, 0, screenWidth, screenHeight);
				
				// The visible window shrinks toward the centre by revealX and revealY on each
				// side, showing the white fill around it. Example at 240x320: the steps are 8 and
				// 10, so after 15 ticks revealX reaches 120 and the text replaces the image. After
				// 30 ticks revealX reaches 240 and tick starts the game.
				if (revealX < screenWidth / 2 && revealY < screenHeight / 2)
				{
					g.setClip(revealX, revealY, screenWidth - revealX * 2, screenHeight - revealY * 2);
					g.drawImage(splashImage, 0, 0, Graphics.LEFT|Graphics.TOP);
				}
				else
				{
					Font f = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_MEDIUM);
					g.setFont(f);
					g.setClip(0, 0, screenWidth, screenHeight );
					g.setColor(0x0);
					g.drawString(StringTable.get(22), screenWidth / 2, (screenHeight - f.getHeight()) / 2, Graphics.TOP | Graphics.HCENTER);
				}
			break;
		}
	}

	public void keyPressed(int keyCode)
	{
		// Keys act only once the menu is ready and while it is not already showing.
		if (menuReady && !mainMenu.isShown())
			returnToMenu = true;
	}
	
	public void tick()
	{
		if (returnToMenu)
		{
			returnToMenu = false;
			// Checked so a menu already on screen is not set again.
			if (!mainMenu.isShown())
				Display.getDisplay(midlet).setCurrent(mainMenu);
		}
		
		switch(phase)
		{
			case 0:
				// 1500 ms is 30 ticks of 50 ms.
				if (elapsedMillis >= 1500)
				{
					brandLogo = null;
					phase = 1;

					if (isShown())
						repaint();

					elapsedMillis = 0;
				}
			break;
			case 1:
				// elapsedMillis is not reset here because phase 2 has no timed step.
				if (elapsedMillis >= 1500)
				{
					msLogo = null;
					phase = 2;
					menuReady = true;

					if (isShown())
						repaint();

					PuzzleCanvas.playMusic(6, 0);
				}
			break;
			case 3:
				if (revealX >= screenWidth)
				{
					PuzzleCanvas.stopMusic(6);

					//Unload
					timer.cancel();
					// References are dropped before the garbage collection so the game can load
					// into the freed memory.
					splashImage = null;
					levelList = null;
					tickTask = null;
					timer = null;

					//Free up some more memory
					System.gc();
					
					// startGame builds the game canvas or restarts it at startingLevel, then
					// starts its own timer.
					midlet.startGame();
				}
				else
				{
					//Increase reveal region
					revealX += screenWidth / 30;
					revealY += screenHeight / 30;

					if (isShown())
						repaint();
				}
			break;
		}
		
		// Counts one tick as 50 ms, matching the period this class schedules.
		elapsedMillis += 50;
	}
}
