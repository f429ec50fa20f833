/*
 * Keeps a layer-sorted list of drawable entries (sprites, shapes, numbers, animations, text,
 * cooldown buttons, countdowns, a scrolling ticker and a message box) and runs their per-tick
 * behaviour. Each add method builds a LinkedEntry whose generic fields take a meaning set by its
 * kind code, files it under a fresh id in both a Vector and a Hashtable, and marks the list for
 * re-sorting. update() advances the tick counter, re-sorts, and in state 3 drives cooldowns, the
 * banner and counter queues and the location label. paint() draws the entries of a layer range,
 * and several kinds advance their animations while being painted. initialize() must run before
 * anything reaches sendCommand, which passes events to a script VM.
 */
package unnamed;

import java.util.Hashtable;
import java.util.Vector;

import javax.microedition.lcdui.Graphics;

public class GameBoard implements Renderable
{
	/**
	 * Script VM taken from the game_panel scene in initialize(); it stays null until then, and
	 * sendCommand needs it.
	 */
	private Channel commandSink;

	/**
	 * Free-form name-to-object store used only by the attribute accessors.
	 */
	private Hashtable attributes = new Hashtable();

	/**
	 * Mode switch read by update() and paint(): 3 runs and draws the full board, 1 sends command
	 * 15010 on every update, and other values only advance the tick.
	 */
	public byte state;

	/**
	 * Sprite sheets addressed by the index addSpriteSheet returns; for sprite kinds an entry's
	 * timer field holds that index.
	 */
	private SpriteSheet[] spriteSheets;

	private Hashtable templates;

	/**
	 * Id-to-entry map that must hold the same entries as the entries Vector, so lookups and the
	 * draw list agree.
	 */
	private Hashtable entriesById;

	/**
	 * Draw list, sorted by layer (the offset field) during update() whenever needsSort is set.
	 */
	private Vector entries;

	/**
	 * Banners waiting to be shown; other threads append to it and updateBanners drains it, both
	 * while holding this Vector's monitor.
	 */
	private Vector bannerQueue;

	/**
	 * Banner on screen now, or null; only one is shown at a time and it is never part of the
	 * entries list.
	 */
	private LinkedEntry currentBanner;

	private Vector counterQueue;

	private LinkedEntry currentCounter;

	/**
	 * Touch regions as Bounds objects whose width field holds the owner id and whose height field
	 * holds a tag.
	 */
	private Vector hitAreas;

	/**
	 * Ticker entry from createTicker; addTickerText also re-points it at whatever entry its id
	 * argument names.
	 */
	public LinkedEntry ticker;

	public LinkedEntry messageBox;

	/**
	 * Kind-17 label that paint() draws in state 3 outside the entries list, so the layer sort
	 * never touches it.
	 */
	private LinkedEntry locationLabel;

	/**
	 * Id source for entries; template instances are addressed as the id range starting at their
	 * first id.
	 */
	private GameUtil entryIds;

	/**
	 * Counts update() calls; bouncing, animated, indicator, ticker and message-box timing all
	 * compare against it.
	 */
	private int tick;

	private boolean needsSort;

	/**
	 * Maps a caller's timer key to the handle TimerRegistry returned for it.
	 */
	private Hashtable timerHandles;

	private GameUtil templateIds;

	/**
	 * Pixels a banner slides right per update once its hold time is over.
	 */
	private int bannerSpeed;

	/**
	 * Id of the message box, used to find the live entry when placing docked items above it.
	 */
	private int messageBoxId;

	private int tickerId;

	/**
	 * Top y given at creation; setMessageBoxBottom moves the box but does not change this value.
	 */
	private int messageBoxTop;

	private static GameUtil sharedIds = new GameUtil();


	public GameBoard()
	{
		this.entryIds = new GameUtil();
		this.templateIds = new GameUtil();
		this.templates = new Hashtable();
		this.spriteSheets = new SpriteSheet[0];
		this.entriesById = new Hashtable();
		this.entries = new Vector();
		this.bannerQueue = new Vector();
		this.counterQueue = new Vector();
		this.timerHandles = new Hashtable();
		this.hitAreas = new Vector();
		this.needsSort = true;
		// Created now so update() and paint() can use the label before setLocationLabel positions
		// it.
		this.locationLabel = new LinkedEntry(this.entryIds.nextCounter(), (byte) 17);
		this.bannerSpeed = 3;
	}


	public void initialize()
	{
		// Loads the game_panel scene and keeps its VM as the command target; every later
		// sendCommand depends on this having run.
		Scene.load("game_panel", (byte) 0, true);
		this.commandSink = Scene.findByName("game_panel").getVm();
	}


	/**
	 * Locks the board and then the sink, converts the board and the argument into sink indices,
	 * and invokes GameCommand with {board, command, argument}.
	 */
	public synchronized void sendCommand(int command, Object argument)
	{
		synchronized (this.commandSink)
		{
			int[] args = new int[] { this.commandSink.toIndex(this), command, this.commandSink.toIndex(argument) };
			this.commandSink.invoke("GameCommand", args);
		}
	}


	public void setState(int newState)
	{
		this.state = (byte) newState;
	}


	/**
	 * Grows the array by one slot per call and returns the new index. removeSpriteSheet only nulls
	 * a slot, so indices already stored in entries keep pointing at the same sheets.
	 */
	public int addSpriteSheet(SpriteSheet sheet)
	{
		SpriteSheet[] grown = new SpriteSheet[this.spriteSheets.length + 1];
		System.arraycopy(this.spriteSheets, 0, grown, 0, this.spriteSheets.length);
		grown[this.spriteSheets.length] = sheet;
		this.spriteSheets = grown;
		return this.spriteSheets.length - 1;
	}


	public void removeSpriteSheet(int index)
	{
		this.spriteSheets[index] = null;
	}


	/**
	 * Kind 0. Across kinds, offset is the layer, width and height hold x and y, originX and
	 * originY hold a size, timer holds a sheet index, color or effect id, and priority a frame.
	 */
	public int addEffect(int layer, int effectId)
	{
		LinkedEntry entry = new LinkedEntry(this.entryIds.nextCounter(), (byte) 0);
		entry.offset = layer;
		entry.timer = effectId;
		this.addEntry(entry);
		return entry.id;
	}


	/**
	 * Kind 1; paint draws the effect from GameWorld.activeEffects centred in the box, at x + w/2
	 * and y + h/2.
	 */
	public int addEffectSprite(int layer, int effectId, int x, int y, int w, int h)
	{
		LinkedEntry entry = new LinkedEntry(this.entryIds.nextCounter(), (byte) 1);
		entry.offset = layer;
		entry.timer = effectId;
		entry.width = (short) x;
		entry.height = (short) y;
		entry.originX = (short) w;
		entry.originY = (short) h;
		this.addEntry(entry);
		return entry.id;
	}


	/**
	 * Kind 2; flags is the frame transform and level the anchor, and paint skips the entry while
	 * its sheet index or frame number is out of range.
	 */
	public int addSprite(int layer, int sheet, int frame, int x, int y, int flags, int anchor)
	{
		LinkedEntry entry = new LinkedEntry(this.entryIds.nextCounter(), (byte) 2);
		entry.offset = layer;
		entry.timer = sheet;
		entry.priority = frame;
		entry.width = (short) x;
		entry.height = (short) y;
		entry.flags = (byte) flags;
		entry.level = (byte) anchor;
		this.addEntry(entry);
		return entry.id;
	}


	/**
	 * Kind 20; drawn like a kind-2 sprite but lifted by the height of the ticker and of the
	 * message box whenever each one holds text.
	 */
	public int addDockedSprite(int layer, int sheet, int frame, int x, int y, int flags, int anchor)
	{
		LinkedEntry entry = new LinkedEntry(this.entryIds.nextCounter(), (byte) 20);
		entry.offset = layer;
		entry.timer = sheet;
		entry.priority = frame;
		entry.width = (short) x;
		entry.height = (short) y;
		entry.flags = (byte) flags;
		entry.level = (byte) anchor;
		this.addEntry(entry);
		return entry.id;
	}


	/**
	 * Returns {x, y, width, height}, where x and y are the stored anchor point, not corrected for
	 * the anchor. An unknown id, a sheet index past the array or a frame past the sheet's count
	 * gives {-1, -1, -1, -1}.
	 */
	public int[] getSpriteBounds(int id)
	{
		LinkedEntry entry = (LinkedEntry) this.entriesById.get(new Integer(id));
		int[] bounds = new int[] { -1, -1, -1, -1 };
		if (entry == null || entry.timer >= this.spriteSheets.length || entry.priority >= this.spriteSheets[entry.timer].getFrameCount())
			return bounds;
		bounds[0] = entry.width;
		bounds[1] = entry.height;
		bounds[2] = this.spriteSheets[entry.timer].getFrameWidth(entry.priority);
		bounds[3] = this.spriteSheets[entry.timer].getFrameHeight(entry.priority);
		// For docked sprites the same lift as in paint is applied: with a 16-pixel ticker and a
		// 40-pixel message box both holding text, a stored y of 200 is reported as 144.
		LinkedEntry tickerEntry = (LinkedEntry) this.entriesById.get(new Integer(this.tickerId));
		LinkedEntry messageEntry = (LinkedEntry) this.entriesById.get(new Integer(this.messageBoxId));

		// docked sprites move up while the ticker or the message box shows text
		if (entry.kind == 20 && tickerEntry != null && ((Vector) tickerEntry.payload).size() > 0)
			bounds[1] -= tickerEntry.originY;

		if (entry.kind == 20 && messageEntry != null && ((Vector) messageEntry.payload).size() > 0)
			bounds[1] -= messageEntry.originY;

		return bounds;
	}


	public boolean hitTest(int x, int y, int[] bounds)
	{
		return GameUtil.rectsIntersectLoose(bounds[0], bounds[1], bounds[2], bounds[3], x, y);
	}


	/**
	 * Sheet and frame are replaced, but the position moves by dx and dy; an unknown id is ignored.
	 */
	public void updateSprite(int id, int sheet, int frame, int dx, int dy)
	{
		LinkedEntry entry = (LinkedEntry) this.entriesById.get(new Integer(id));

		if (entry != null)
		{
			entry.timer = sheet;
			entry.priority = frame;
			entry.width += dx;
			entry.height += dy;
		}
	}


	public int addRect(int layer, int color, int x, int y, int w, int h)
	{
		LinkedEntry entry = new LinkedEntry(this.entryIds.nextCounter(), (byte) 3);
		entry.offset = layer;
		entry.timer = color;
		entry.width = (short) x;
		entry.height = (short) y;
		entry.originX = (short) w;
		entry.originY = (short) h;
		this.addEntry(entry);
		return entry.id;
	}


	public int addFilledRect(int layer, int color, int x, int y, int w, int h)
	{
		LinkedEntry entry = new LinkedEntry(this.entryIds.nextCounter(), (byte) 4);
		entry.offset = layer;
		entry.timer = color;
		entry.width = (short) x;
		entry.height = (short) y;
		entry.originX = (short) w;
		entry.originY = (short) h;
		this.addEntry(entry);
		return entry.id;
	}


	/**
	 * Kind 5 stores the far end as a delta from the start, which paint adds back: (10,20) to
	 * (30,5) is kept as 20 and -15.
	 */
	public int addLine(int layer, int color, int x1, int y1, int x2, int y2)
	{
		LinkedEntry entry = new LinkedEntry(this.entryIds.nextCounter(), (byte) 5);
		entry.offset = layer;
		entry.timer = color;
		entry.width = (short) x1;
		entry.height = (short) y1;
		entry.originX = (short) (x2 - x1);
		entry.originY = (short) (y2 - y1);
		this.addEntry(entry);
		return entry.id;
	}


	/**
	 * Kind 6; priority holds the fill fraction in ten-thousandths, so the bar starts full at
	 * 10000.
	 */
	public int addProgressBar(int layer, int color, int x, int y, int w, int h)
	{
		LinkedEntry entry = new LinkedEntry(this.entryIds.nextCounter(), (byte) 6);
		entry.offset = layer;
		entry.timer = color;
		entry.priority = 10000;
		entry.width = (short) x;
		entry.height = (short) y;
		entry.originX = (short) w;
		entry.originY = (short) h;
		this.addEntry(entry);
		return entry.id;
	}


	/**
	 * A long product keeps value * 10000 from overflowing. For example, 3 of 8 stores 3750, and a
	 * 120-pixel bar is then drawn 45 pixels wide. A max of zero or less, or a value above max,
	 * leaves the bar unchanged.
	 */
	public void setProgress(int id, int value, int max)
	{
		LinkedEntry entry = (LinkedEntry) this.entriesById.get(new Integer(id));

		// progress is kept in ten-thousandths
		if (entry != null && max > 0 && value <= max)
			entry.priority = (int) (value * 10000L / max);
	}


	public void removeEntry(int id)
	{
		this.deleteEntry(id);
	}


	/**
	 * Empties the draw list and the id map. The ticker and messageBox fields keep their objects,
	 * so paintMessages still draws them, but id lookups for them now fail.
	 */
	public void clearEntries()
	{
		this.entries.removeAllElements();
		this.entriesById.clear();
	}


	/**
	 * Kind 7 keeps the value as its decimal string, drawn by GameUtil.drawDigitString starting
	 * from the given frame of the sheet.
	 */
	public int addNumber(int layer, int sheet, int frame, int x, int y, int flags, int anchor, int value)
	{
		LinkedEntry entry = new LinkedEntry(this.entryIds.nextCounter(), (byte) 7);
		entry.offset = layer;
		entry.timer = sheet;
		entry.priority = frame;
		entry.width = (short) x;
		entry.height = (short) y;
		entry.flags = (byte) flags;
		entry.level = (byte) anchor;
		entry.payload = String.valueOf(value);
		this.addEntry(entry);
		return entry.id;
	}


	public void setNumber(int id, int value)
	{
		LinkedEntry entry = (LinkedEntry) this.entriesById.get(new Integer(id));

		if (entry != null)
			entry.payload = String.valueOf(value);
	}


	/**
	 * Kind 8 moves back and forth along x (axis 0) or y. Range and period are divided by their
	 * gcd, so the sprite moves in the smallest even steps: range 12 and period 8 give a gcd of 4,
	 * so it moves 3 pixels every 2 ticks and reaches x + 12 after 4 moves, or 8 ticks. The turning
	 * point starts range pixels past the start position.
	 */
	public int addBouncingSprite(int layer, int sheet, int frame, int x, int y, int flags, int anchor, int axis, int range, int period)
	{
		LinkedEntry entry = new LinkedEntry(this.entryIds.nextCounter(), (byte) 8);
		entry.offset = layer;
		entry.timer = sheet;
		entry.priority = frame;
		entry.width = (short) x;
		entry.height = (short) y;
		entry.flags = (byte) flags;
		entry.level = (byte) anchor;
		int divisor = GameUtil.gcd(range, period);
		int[] motion = new int[6];
		// axis, step, delay, range, turning point, next move tick
		motion[0] = axis;
		motion[1] = range / divisor;
		motion[2] = period / divisor;
		motion[3] = range;

		if (motion[0] == 0)
			motion[4] = entry.width + motion[3];
		else
			motion[4] = entry.height + motion[3];

		motion[5] = this.tick;
		entry.payload = motion;
		this.addEntry(entry);
		return entry.id;
	}


	/**
	 * Kind 9; the frame list is copied, so later changes to the caller's array have no effect.
	 * priority holds the delay and startTick the current index into the list.
	 */
	public int addAnimation(int layer, int sheet, int x, int y, int flags, int anchor, int frameDelay, int[] frames)
	{
		LinkedEntry entry = new LinkedEntry(this.entryIds.nextCounter(), (byte) 9);
		entry.offset = layer;
		entry.timer = sheet;
		entry.width = (short) x;
		entry.height = (short) y;
		entry.flags = (byte) flags;
		entry.level = (byte) anchor;
		entry.priority = frameDelay;
		int[] copy = new int[frames.length];
		System.arraycopy(frames, 0, copy, 0, frames.length);
		entry.payload = copy;
		entry.active = true;
		entry.endTick = this.tick;
		this.addEntry(entry);
		return entry.id;
	}


	/**
	 * Kind 10 is always anchored TOP|RIGHT. Its payload is {icon sheet, icon frame, digit sheet,
	 * digit base frame, digit offset}, and timer holds the mode that setIndicatorMode changes.
	 */
	public int addIndicator(int mode, int x, int y, int iconSheet, int iconFrame, int digitSheet, int digitBase, int digitOffset)
	{
		LinkedEntry entry = new LinkedEntry(this.entryIds.nextCounter(), (byte) 10);
		entry.timer = mode;
		entry.width = (short) x;
		entry.height = (short) y;
		entry.payload = new int[] { iconSheet, iconFrame, digitSheet, digitBase, digitOffset };
		entry.endTick = this.tick;
		entry.level = Graphics.TOP | Graphics.RIGHT;
		this.addEntry(entry);
		return entry.id;
	}


	/**
	 * Switches the mode of every kind-10 entry at once.
	 */
	public void setIndicatorMode(int mode)
	{
		int count = this.entries.size();

		for (int index = 0; index < count; index++)
		{
			LinkedEntry entry = (LinkedEntry) this.entries.elementAt(index);

			if (entry.kind == 10)
				entry.timer = mode;
		}
	}


	/**
	 * Kind 11 reads the frame size at once, so the sheet must already be added. The anchor is
	 * folded into a top-left position because paint always draws this kind TOP|LEFT: an HCENTER
	 * anchor at x 100 with a 30-pixel frame becomes x 85. Payload is {timer key, phase, fill
	 * height, fill color}.
	 */
	public int addCooldownButton(int layer, int sheet, int frame, int x, int y, int anchor, int timerKey, int phase, int fillHeight, int fillColor)
	{
		LinkedEntry entry = new LinkedEntry(this.entryIds.nextCounter(), (byte) 11);
		entry.offset = layer;
		entry.timer = sheet;
		entry.priority = frame;
		entry.width = (short) x;
		entry.height = (short) y;
		entry.level = (byte) anchor;
		entry.originX = (short) this.spriteSheets[entry.timer].getFrameWidth(entry.priority);
		entry.originY = (short) this.spriteSheets[entry.timer].getFrameHeight(entry.priority);

		if ((entry.level & Graphics.HCENTER) > 0)
			entry.width -= entry.originX / 2;
		else if ((entry.level & Graphics.RIGHT) > 0)
			entry.width -= entry.originX;

		if ((entry.level & Graphics.VCENTER) > 0)
			entry.height -= entry.originY / 2;
		else if ((entry.level & Graphics.BOTTOM) > 0)
			entry.height -= entry.originY;

		entry.payload = new int[] { timerKey, phase, fillHeight, fillColor };
		this.addEntry(entry);
		return entry.id;
	}


	/**
	 * Starts a timer under key, or restarts it if the key already has one; cooldown buttons find
	 * it by the same key.
	 */
	public void startTimer(int key, int start, int length)
	{
		this.registerTimer(key, start, length);
	}


	/**
	 * Kind 14 keeps a TimerRegistry handle directly rather than a key. When its seconds reach zero
	 * during paint, it deletes itself and sends command 15060 with the one-element extra array.
	 */
	public int addCountdown(int layer, int sheet, int frame, int x, int y, int anchor, int timerHandle, int commandArgument)
	{
		LinkedEntry entry = new LinkedEntry(this.entryIds.nextCounter(), (byte) 14);
		entry.offset = layer;
		entry.timer = sheet;
		entry.priority = frame;
		entry.width = (short) x;
		entry.height = (short) y;
		entry.level = (byte) anchor;
		entry.payload = new Integer(timerHandle);
		entry.extra = new int[] { commandArgument };
		this.addEntry(entry);
		return entry.id;
	}


	/**
	 * Kind 15 stays in the banner queue, not in the entries list; its position and size are only
	 * worked out when updateBanners takes it from the queue.
	 */
	public void queueBanner(int sheet, int frame, int color, String text, int layer)
	{
		LinkedEntry entry = new LinkedEntry(this.entryIds.nextCounter(), (byte) 15);
		entry.timer = sheet;
		entry.priority = frame;
		entry.extra = new Integer(color);
		entry.payload = text;
		entry.offset = layer;
		this.enqueueBanner(entry);
	}


	/**
	 * Kind 16 payload is {digit sheet, digit base frame, amount}; the frame ten past the base is
	 * drawn before a non-negative amount.
	 */
	public void queueCounter(int sheet, int frame, int digitSheet, int digitFrame, int amount, int layer)
	{
		LinkedEntry entry = new LinkedEntry(this.entryIds.nextCounter(), (byte) 16);
		entry.timer = sheet;
		entry.priority = frame;
		entry.payload = new int[] { digitSheet, digitFrame, amount };
		entry.offset = layer;
		this.enqueueCounter(entry);
	}


	/**
	 * Kind 12. payload and extra are parallel Vectors of lines and their colors. A second call
	 * replaces the field and tickerId but leaves the earlier entry in the list.
	 */
	public int createTicker(int x, int y, int w, int h, int layer, int phase, int backgroundColor)
	{
		this.ticker = new LinkedEntry(this.entryIds.nextCounter(), (byte) 12);
		this.ticker.offset = layer;
		this.ticker.width = (short) x;
		this.ticker.height = (short) y;
		this.ticker.originX = (short) w;
		this.ticker.originY = (short) h;
		this.ticker.startTick = phase;
		this.ticker.timer = backgroundColor;
		this.ticker.payload = new Vector();
		this.ticker.extra = new Vector();
		this.addEntry(this.ticker);
		this.tickerId = this.ticker.id;
		return this.ticker.id;
	}


	public int createMessageBox(int x, int y, int w, int h, int layer, int phase, int backgroundColor)
	{
		this.messageBox = new LinkedEntry(this.entryIds.nextCounter(), (byte) 13);
		this.messageBox.offset = layer;
		this.messageBox.width = (short) x;
		this.messageBox.height = (short) y;
		this.messageBox.originX = (short) w;
		this.messageBox.originY = (short) h;
		this.messageBox.startTick = phase;
		this.messageBox.timer = backgroundColor;
		this.messageBox.payload = new Vector();
		this.messageBox.extra = new Vector();
		this.addEntry(this.messageBox);
		this.messageBoxId = this.messageBox.id;
		// Records the creation y; getMessageBoxBottom keeps using it after setMessageBoxBottom
		// moves the box.
		this.messageBoxTop = this.messageBox.height;
		return this.messageBox.id;
	}


	public void setTickerBackground(int color)
	{
		this.ticker.timer = color;
	}


	public void setMessageBoxBackground(int color)
	{
		this.messageBox.timer = color;
	}


	/**
	 * Only runs while GameWorld.instance.getItemCount() is below limit, and needs the message box
	 * to exist. Text equal to a queued line is dropped. The ticker is then placed on top of the
	 * box when the box holds text, otherwise on top of the box's bottom edge: with the box at y
	 * 200, height 40 and a 16-pixel ticker, that is y 184 or y 224.
	 */
	public void addTickerText(int id, String text, int color, int limit)
	{
		if (GameWorld.instance.getItemCount() < limit)
		{
			this.ticker = (LinkedEntry) this.entriesById.get(new Integer(id));
			String line = text;
			Vector lines = (Vector) this.ticker.payload;
			int count = lines.size();

			for (int index = 0; index < count; index++)
			{
				if (line.equals(lines.elementAt(index)))
					return;
			}

			// An empty ticker resets its start tick, so the new line scrolls in from the right
			// edge instead of starting partway across.
			if (((Vector) this.ticker.payload).size() == 0)
				this.ticker.endTick = this.tick;

			((Vector) this.ticker.payload).addElement(line);
			((Vector) this.ticker.extra).addElement(new Integer(color));

			if (((Vector) this.messageBox.payload).size() > 0)
				this.ticker.height = (short) (this.messageBox.height - this.ticker.originY);
			else
				this.ticker.height = (short) (this.messageBox.height + this.messageBox.originY - this.ticker.originY);
		}
	}


	/**
	 * Only runs while GameWorld.instance.getOptionCount() is below limit. The text is wrapped to
	 * the box width, each wrapped line gets the same color, and the display timer restarts. The
	 * ticker is moved on top of the box because the box now holds text.
	 */
	public void addMessageText(int id, String text, int color, int limit)
	{
		if (GameWorld.instance.getOptionCount() < limit)
		{
			this.messageBox = (LinkedEntry) this.entriesById.get(new Integer(id));
			String[] lines = GameUtil.wrapText(text, this.messageBox.originX, NetTask.font);
			for (int index = 0; index < lines.length; index++)
			{
				((Vector) this.messageBox.payload).addElement(lines[index]);
				((Vector) this.messageBox.extra).addElement(new Integer(color));
			}
			this.messageBox.endTick = this.tick;
			this.ticker.height = (short) (this.messageBox.height - this.ticker.originY);
		}
	}


	/**
	 * The text is built now and rebuilt on every state-3 update. Paint places the label above the
	 * ticker or message box and does not use y.
	 */
	public void setLocationLabel(int x, int y, int color, int outlineColor, int anchor, int layer)
	{
		this.locationLabel.width = (short) x;
		this.locationLabel.height = (short) y;
		this.locationLabel.payload = this.getLocationText();
		this.locationLabel.timer = color;
		this.locationLabel.priority = outlineColor;
		this.locationLabel.level = (byte) anchor;
		this.locationLabel.offset = layer;
	}


	/**
	 * Kind 18; extra is {outlined, docked, color, outline color, lift}. When docked is 1, paint
	 * ignores y and puts the text lift pixels above the ticker or message box.
	 */
	public int addText(String text, int x, int y, int lift, int anchor, int outlined, int docked, int color, int outlineColor, int layer)
	{
		LinkedEntry entry = new LinkedEntry(this.entryIds.nextCounter(), (byte) 18);
		entry.payload = text;
		entry.width = (short) x;
		entry.height = (short) y;
		entry.level = (byte) anchor;
		entry.extra = new int[] { outlined, docked, color, outlineColor, lift };
		entry.offset = layer;
		this.addEntry(entry);
		return entry.id;
	}


	/**
	 * The script is told through command 15030 only when the key actually had a timer, so a second
	 * cancel sends nothing.
	 */
	public void cancelTimer(int key)
	{
		this.stopTimer(key);
	}


	/**
	 * Kind 19, drawn as GameUtil.drawBorderedBox with the given color.
	 */
	public int addPanel(int layer, int color, int x, int y, int w, int h)
	{
		LinkedEntry entry = new LinkedEntry(this.entryIds.nextCounter(), (byte) 19);
		entry.offset = layer;
		entry.timer = color;
		entry.width = (short) x;
		entry.height = (short) y;
		entry.originX = (short) w;
		entry.originY = (short) h;
		this.addEntry(entry);
		return entry.id;
	}


	/**
	 * Sets an absolute position; the id must name a live entry, as the lookup result is used
	 * unchecked.
	 */
	public void moveEntry(int id, short x, short y)
	{
		LinkedEntry entry = (LinkedEntry) this.entriesById.get(new Integer(id));
		entry.width = x;
		entry.height = y;
	}


	public void fill(int[] values, int value)
	{
		for (int index = 0; index < values.length; index++)
			values[index] = value;
	}


	/**
	 * Bounds fields are reused: width holds the owner id, height a tag, left and top the top-left
	 * corner, and right and bottom the size. The anchor is turned into a top-left corner, so
	 * BOTTOM|HCENTER at (100,200) with size 40x20 gives (80,180). Anchor values not listed, such
	 * as TOP|LEFT, keep x and y.
	 */
	public void addHitArea(int id, int x, int y, int w, int h, boolean visible, int tag, int anchor)
	{
		Bounds area = new Bounds();
		area.width = id;
		area.visible = visible;
		area.enabled = true;
		area.height = tag;

		switch (anchor)
		{
			case Graphics.HCENTER:
				x -= w / 2;
				break;

			case Graphics.VCENTER:
				y -= h / 2;
				break;

			case Graphics.HCENTER | Graphics.VCENTER:
				x -= w / 2;
				y -= h / 2;
				break;

			case Graphics.RIGHT:
				x -= w;
				break;

			case Graphics.TOP | Graphics.HCENTER:
				x -= w / 2;
				break;

			case Graphics.TOP | Graphics.RIGHT:
				x -= w;
				break;

			case Graphics.BOTTOM:
				y -= h;
				break;

			case Graphics.BOTTOM | Graphics.HCENTER:
				x -= w / 2;
				y -= h;
				break;

			case Graphics.BOTTOM | Graphics.LEFT:
				y -= h;
				break;

			case Graphics.BOTTOM | Graphics.RIGHT:
				x -= w;
				y -= h;
				break;

			case Graphics.VCENTER | Graphics.LEFT:
				y -= h / 2;
				break;

			case Graphics.VCENTER | Graphics.RIGHT:
				x -= w;
				y -= h / 2;
		}

		area.left = x;
		area.top = y;
		area.right = w;
		area.bottom = h;
		this.hitAreas.addElement(area);
	}


	/**
	 * Builds a new Vector without the areas whose owner id matches and swaps it in, so every area
	 * of that id goes.
	 */
	public void removeHitAreas(int id)
	{
		int count = this.hitAreas.size();
		Vector kept = new Vector();

		for (int index = 0; index < count; index++)
		{
			Bounds area = (Bounds) this.hitAreas.elementAt(index);

			if (area.width != id)
				kept.addElement(area);
		}

		this.hitAreas = kept;
	}


	/**
	 * Changes every area registered under the id, not just the first.
	 */
	public void setHitAreaEnabled(int id, boolean enabled)
	{
		int count = this.hitAreas.size();

		for (int index = 0; index < count; index++)
		{
			Bounds area = (Bounds) this.hitAreas.elementAt(index);

			if (area.width == id)
				area.enabled = enabled;
		}
	}


	public void clearHitAreas()
	{
		this.hitAreas.removeAllElements();
	}


	/**
	 * Returns the map name up to its first '|', followed by the selection position divided by 8 in
	 * brackets: "Town|x" with the selection at (164,40) gives "Town(20,5)". With no level loaded
	 * it returns an empty string.
	 */
	public String getLocationText()
	{
		if (GameWorld.currentLevel == null)
			return "";
		String name = GameWorld.currentLevel.mapName;
		int separator = name.indexOf('|');

		if (separator >= 0)
			name = name.substring(0, separator);

		int tileX = GameWorld.selection.motion.getX() / 8;
		int tileY = GameWorld.selection.motion.getY() / 8;
		StringBuffer buffer = new StringBuffer(name);
		buffer.append("(");
		buffer.append(tileX);
		buffer.append(",");
		buffer.append(tileY);
		buffer.append(")");
		return buffer.toString();
	}


	public Object getAttribute(String name)
	{
		return this.attributes.get(name);
	}


	public void removeAttribute(String name)
	{
		this.attributes.remove(name);
	}


	/**
	 * Hashtable rejects null names and null values with a NullPointerException.
	 */
	public void setAttribute(String name, Object value)
	{
		this.attributes.put(name, value);
	}


	/**
	 * Returns -1 when no timer has been registered under the key.
	 */
	private int getTimerHandle(int key)
	{
		Integer handle = (Integer) this.timerHandles.get(new Integer(key));

		if (handle == null)
			return -1;

		return handle.intValue();
	}


	/**
	 * A known key reuses its handle through restart, so cooldown buttons looking up the key keep
	 * finding the same timer.
	 */
	private void registerTimer(int key, int start, int length)
	{
		Integer boxedKey = new Integer(key);

		if (this.timerHandles.containsKey(boxedKey))
		{
			TimerRegistry.restart(((Integer) this.timerHandles.get(boxedKey)).intValue(), start, length);
		}
		else
		{
			int handle = TimerRegistry.startAt(start, length);
			this.timerHandles.put(boxedKey, new Integer(handle));
		}
	}


	/**
	 * Cancels the timer, forgets the key and sends command 15030 with the key; an unknown key does
	 * nothing.
	 */
	private void stopTimer(int key)
	{
		Integer boxedKey = new Integer(key);

		if (this.timerHandles.containsKey(boxedKey))
		{
			TimerRegistry.cancel((Integer) this.timerHandles.get(boxedKey));
			this.timerHandles.remove(boxedKey);
			this.sendCommand(15030, new int[] { key });
		}
	}


	/**
	 * Every added entry goes to the end of the list and is put into its layer position on the next
	 * update().
	 */
	private void addEntry(LinkedEntry entry)
	{
		this.entriesById.put(new Integer(entry.id), entry);
		this.entries.addElement(entry);
		this.needsSort = true;
	}


	/**
	 * The queue's monitor guards the append because updateBanners removes from it on the update
	 * thread. The 5 ms sleep pauses the calling thread, and an interrupt just ends the pause
	 * early.
	 */
	private void enqueueBanner(LinkedEntry entry)
	{
		synchronized (this.bannerQueue)
		{
			this.bannerQueue.addElement(entry);
		}

		try
		{
			Thread.sleep(5L);
		}
		catch (InterruptedException ignored)
		{
		}
	}


	private void enqueueCounter(LinkedEntry entry)
	{
		synchronized (this.counterQueue)
		{
			this.counterQueue.addElement(entry);
		}

		try
		{
			Thread.sleep(5L);
		}
		catch (InterruptedException ignored)
		{
		}
	}


	/**
	 * Removes the map entry and the first list element with that id, then asks for a re-sort.
	 */
	private void deleteEntry(int id)
	{
		this.entriesById.remove(new Integer(id));

		for (int index = 0; index < this.entries.size(); index++)
		{
			if (((LinkedEntry) this.entries.elementAt(index)).id == id)
			{
				this.entries.removeElementAt(index);
				break;
			}
		}

		this.needsSort = true;
	}


	/**
	 * Sorting happens here, before the state work, so entries added after an update are painted in
	 * insertion order until the next one.
	 */
	public void update()
	{
		this.tick++;

		if (this.needsSort)
		{
			this.sortEntries();
			this.needsSort = false;
		}

		switch (this.state)
		{
			case 3:
				this.updateCooldowns();
				this.updateBanners();
				this.updateLocationLabel();
				break;

			case 1:
				this.sendCommand(15010, null);
				break;
		}
	}


	private void updateLocationLabel()
	{
		this.locationLabel.payload = this.getLocationText();
	}


	/**
	 * The entries list, the banner, the counter and the location label are drawn only in state 3.
	 * The ticker and message box are drawn in every state, and every draw obeys the inclusive
	 * layer range.
	 */
	public void paint(Graphics g, int minLayer, int maxLayer)
	{
		switch (this.state)
		{
			case 3:
				this.paintEntries(g, 0, minLayer, maxLayer);

				if (this.currentBanner != null)
					this.paintEntry(g, this.currentBanner, minLayer, maxLayer);

				if (this.currentCounter != null)
					this.paintEntry(g, this.currentCounter, minLayer, maxLayer);

				if (this.locationLabel != null)
					this.paintEntry(g, this.locationLabel, minLayer, maxLayer);

				break;
		}

		this.paintMessages(g, minLayer, maxLayer);
	}


	/**
	 * paintEntry returns at once for null, so this does nothing for a ticker or box not yet
	 * created.
	 */
	public void paintMessages(Graphics g, int minLayer, int maxLayer)
	{
		this.paintEntry(g, this.ticker, minLayer, maxLayer);
		this.paintEntry(g, this.messageBox, minLayer, maxLayer);
	}


	/**
	 * Moves the box so its bottom edge sits at bottom, then puts the ticker on top of the box if
	 * the box has text, or on top of that bottom edge otherwise.
	 */
	public void setMessageBoxBottom(int bottom)
	{
		this.messageBox.height = (short) (bottom - this.messageBox.originY);

		if (((Vector) this.messageBox.payload).size() > 0)
			this.ticker.height = (short) (this.messageBox.height - this.ticker.originY);
		else
			this.ticker.height = (short) (this.messageBox.height + this.messageBox.originY - this.ticker.originY);
	}


	/**
	 * Uses the creation top plus the current height, so it does not follow moves made by
	 * setMessageBoxBottom.
	 */
	public int getMessageBoxBottom()
	{
		return this.messageBoxTop + this.messageBox.originY;
	}


	/**
	 * Runs the phase machine of every kind-11 button. In phase 0 it waits for a handle under its
	 * key and moves to phase 1 once progress is non-negative; a negative progress stops the timer
	 * instead. Phase 1 sets the fill height from progress. When progress turns negative or the
	 * handle disappears, it goes to phase 2, which counts updates for the flash.
	 */
	private void updateCooldowns()
	{
		int count = this.entries.size();

		for (int index = 0; index < count; index++)
		{
			LinkedEntry entry = (LinkedEntry) this.entries.elementAt(index);

			switch (entry.kind)
			{
				case 11:
					int[] cooldown = (int[]) entry.payload;

					// cooldown[1]: 0 waiting for the timer, 1 running, 2 flashing when done
					switch (cooldown[1])
					{
						case 2:
							// startTick counts from 0; the check fails until it reads 7, so phase
							// 2 lasts 8 updates before returning to phase 0.
							if (entry.startTick > 6)
								cooldown[1] = 0;

							++entry.startTick;
							break;

						case 0:
							int waitingHandle = this.getTimerHandle(cooldown[0]);

							if (waitingHandle != -1)
							{
								int waitingPercent = TimerRegistry.progressPercent(waitingHandle);

								if (waitingPercent >= 0)
								{
									cooldown[1] = 1;
								}
								else
								{
									this.stopTimer(cooldown[0]);
								}
							}

							break;

						case 1:
							int runningHandle = this.getTimerHandle(cooldown[0]);

							if (runningHandle != -1)
							{
								int percent = TimerRegistry.progressPercent(runningHandle);

								if (percent >= 0)
								{
									// The fill shrinks as progress grows: a 30-pixel button at 40
									// percent is filled 18 pixels high.
									cooldown[2] = entry.originY * (100 - percent) / 100;
								}
								else
								{
									entry.startTick = 0;
									cooldown[1] = 2;
									this.stopTimer(cooldown[0]);
								}
							}
							else
							{
								// A handle missing while running means the timer was already
								// cancelled, so the button flashes without sending another stop
								// command.
								entry.startTick = 0;
								cooldown[1] = 2;
							}

							break;
					}

					break;
			}
		}
	}


	/**
	 * Shows one banner and one counter at a time, each taken from its queue under that queue's
	 * lock when none is showing.
	 */
	private void updateBanners()
	{
		if (this.currentBanner == null)
		{
			synchronized (this.bannerQueue)
			{
				if (this.bannerQueue.size() > 0)
				{
					this.currentBanner = (LinkedEntry) this.bannerQueue.elementAt(0);
					this.bannerQueue.removeElementAt(0);
				}
			}

			if (this.currentBanner != null)
			{
				// A banner's width is its text plus its icon, and it starts right-aligned against
				// the screen edge.
				int bannerWidth = NetTask.font.stringWidth((String) this.currentBanner.payload) + this.spriteSheets[this.currentBanner.timer].getFrameWidth(this.currentBanner.priority);
				this.currentBanner.width = (short) (Config.screenWidth - bannerWidth);
				this.currentBanner.originX = (short) bannerWidth;
				this.currentBanner.originY = (short) (NetTask.fontHeight + 2);
				this.currentBanner.startTick = 0;
			}
		}
		else
		{
			++this.currentBanner.startTick;

			// The banner holds still for 30 updates, then slides right by bannerSpeed until it
			// reaches the screen edge. A 100-pixel banner on a 240-pixel screen starts at x 140
			// and moves 34 times to 242, and is dropped on the update after that.
			if (this.currentBanner.startTick > 30)
			{
				if (this.currentBanner.width < Config.screenWidth)
				{
					this.currentBanner.width += this.bannerSpeed;
				}
				else
				{
					this.currentBanner = null;
				}
			}
		}

		if (this.currentCounter == null)
		{
			synchronized (this.counterQueue)
			{
				if (this.counterQueue.size() > 0)
				{
					this.currentCounter = (LinkedEntry) this.counterQueue.elementAt(0);
					this.counterQueue.removeElementAt(0);
				}
			}

			if (this.currentCounter != null)
			{
				int[] counter = (int[]) this.currentCounter.payload;
				int digitWidth = this.spriteSheets[counter[0]].getFrameWidth(counter[1]);
				String amountText = String.valueOf(counter[2]);
				int digitCount = amountText.length();
				int signWidth = this.spriteSheets[counter[0]].getFrameWidth(counter[1] + 10);
				int iconWidth = this.spriteSheets[this.currentCounter.timer].getFrameWidth(this.currentCounter.priority);
				// The counter's width covers the digits at the base frame's width, plus the frame
				// ten past the base, plus the icon.
				int counterWidth = digitCount * digitWidth + signWidth + iconWidth;
				this.currentCounter.width = (short) (Config.screenWidth - counterWidth);
				this.currentCounter.originX = (short) counterWidth;
				this.currentCounter.originY = (short) (NetTask.fontHeight + 2);
				this.currentCounter.startTick = 0;
			}
		}
		else
		{
			++this.currentCounter.startTick;

			// Counters do not slide; they show for 31 updates after being dequeued and are then
			// dropped.
			if (this.currentCounter.startTick > 30)
				this.currentCounter = null;
		}
	}


	public void paintEntries(Graphics g, int unused, int minLayer, int maxLayer)
	{
		if (this.entries != null)
		{
			// A countdown at 0 removes itself while painting, so the size is read on every pass
			// and the entry that moves up into its place is painted next.
			for (int index = 0; index < this.entries.size(); index++)
			{
				LinkedEntry entry = (LinkedEntry) this.entries.elementAt(index);
				this.paintEntry(g, entry, minLayer, maxLayer);

				// The bounds check also covers the case where the last entry removed itself.
				if (index < this.entries.size() && this.entries.elementAt(index) != entry)
					index--;
			}
		}
	}


	/**
	 * Draws one entry if its layer lies within [minLayer, maxLayer]. Bouncing sprites, animations,
	 * indicators, the ticker and the message box advance their state here. They therefore move
	 * only while drawn, and do not move while their layer is filtered out.
	 */
	private void paintEntry(Graphics g, LinkedEntry entry, int minLayer, int maxLayer)
	{
		if (entry == null)
			return;

		if (entry.offset > maxLayer || entry.offset < minLayer)
			return;

		switch (entry.kind)
		{
			case 4:
				g.setColor(entry.timer);
				g.fillRect(entry.width, entry.height, entry.originX, entry.originY);
				break;

			case 7:
				GameUtil.drawDigitString(g, this.spriteSheets[entry.timer], entry.priority, (String) entry.payload, entry.width, entry.height, entry.flags, entry.level);
				break;

			case 8:
			{
				this.spriteSheets[entry.timer].drawFrame(g, entry.priority, entry.width, entry.height, entry.flags, entry.level);
				int[] motion = (int[]) entry.payload;

				if (this.tick >= motion[5])
				{
					// The next move is due after the delay; the step is added to the position
					// along the chosen axis.
					motion[5] = this.tick + motion[2];

					if (motion[0] == 0)
					{
						entry.width += motion[1];

						// reverse at the turning point and move it to the other end
						if (motion[1] > 0 && entry.width >= motion[4] || motion[1] < 0 && entry.width <= motion[4])
						{
							// Example for a start of x 100 and range 12: at 112 the step becomes
							// -3, the turning point 100 and the range -12. At 100 everything flips
							// back.
							entry.width = (short) motion[4];
							motion[1] = -motion[1];
							motion[4] -= motion[3];
							motion[3] = -motion[3];
						}
					}
					else
					{
						entry.height += motion[1];

						if (motion[1] > 0 && entry.height >= motion[4] || motion[1] < 0 && entry.height <= motion[4])
						{
							entry.height = (short) motion[4];
							motion[1] = -motion[1];
							motion[4] -= motion[3];
							motion[3] = -motion[3];
						}
					}
				}

				break;
			}

			case 10:
			{
				int[] indicator = (int[]) entry.payload;

				// The indicator's step counter runs 0 to 22 and moves on once every 8 ticks,
				// giving a 23-step cycle.
				if (this.tick - entry.endTick > 7)
				{
					entry.endTick = this.tick;

					if (entry.startTick > 21)
						entry.startTick = 0;
					else
						entry.startTick++;
				}

				// In mode 0, steps 0 to 6 show the digit frame with the frame ten past the base to
				// its left, steps 7 to 13 show the icon, and the rest of the cycle shows nothing.
				// An icon frame of -1 keeps the digit showing for the whole cycle.
				if (entry.timer == 0)
				{
					if (entry.startTick >= 0 && entry.startTick <= 6 || indicator[1] == -1)
					{
						int digitWidth = this.spriteSheets[indicator[2]].getFrameWidth(indicator[3] + indicator[4]);
						this.spriteSheets[indicator[2]].drawFrame(g, indicator[3] + 10, entry.width - digitWidth, entry.height + entry.originY, entry.flags, entry.level);
						this.spriteSheets[indicator[2]].drawFrame(g, indicator[3] + indicator[4], entry.width, entry.height + entry.originY, entry.flags, entry.level);
					}
					else if (entry.startTick >= 7 && entry.startTick <= 13)
					{
						this.spriteSheets[indicator[0]].drawFrame(g, indicator[1], entry.width, entry.height, entry.flags, entry.level);
					}

					break;
				}

				// In other modes the icon stays drawn, and the digit is drawn left of it only on
				// even steps, so it blinks.
				int iconWidth = 0;

				if (indicator[1] != -1)
				{
					this.spriteSheets[indicator[0]].drawFrame(g, indicator[1], entry.width, entry.height + entry.originY, entry.flags, entry.level);
					iconWidth = this.spriteSheets[indicator[0]].getFrameWidth(indicator[1]);
				}

				if (entry.startTick % 2 == 0)
					this.spriteSheets[indicator[2]].drawFrame(g, indicator[3] + indicator[4], entry.width - iconWidth, entry.height + entry.originY + 1, entry.flags, entry.level);

				break;
			}

			case 5:
				g.setColor(entry.timer);
				g.drawLine(entry.width, entry.height, entry.width + entry.originX, entry.height + entry.originY);
				break;

			case 2:
				if (entry.timer < this.spriteSheets.length && entry.priority < this.spriteSheets[entry.timer].getFrameCount())
					this.spriteSheets[entry.timer].drawFrame(g, entry.priority, entry.width, entry.height, entry.flags, entry.level);

				break;

			case 3:
				g.setColor(entry.timer);
				g.drawRect(entry.width, entry.height, entry.originX, entry.originY);
				break;

			case 6:
				g.setColor(entry.timer);
				// The drawn width scales with the stored ten-thousandths, from 0 up to the full
				// width at 10000.
				g.fillRect(entry.width, entry.height, entry.originX * entry.priority / 10000, entry.originY);
				break;

			// Kinds 1 and 0 draw the effect object that GameWorld.activeEffects holds under the
			// stored effect id.
			case 1:
				((IconWidget) GameWorld.activeEffects.get(new Integer(entry.timer))).paintSprite(g, entry.width + (entry.originX >> 1), entry.height + (entry.originY >> 1));
				break;

			case 0:
				((IconWidget) GameWorld.activeEffects.get(new Integer(entry.timer))).drawBody(g, 0, 0);
				break;

			case 18:
			{
				int textY = entry.height;
				int[] style = (int[]) entry.extra;

				if (style[1] == 1)
				{
					// Docked text sits above the ticker when the ticker has lines, otherwise above
					// the message box, or above the box's bottom edge when it is empty.
					LinkedEntry tickerEntry = (LinkedEntry) this.entriesById.get(new Integer(this.tickerId));
					LinkedEntry messageEntry = (LinkedEntry) this.entriesById.get(new Integer(this.messageBoxId));

					if (tickerEntry != null && ((Vector) tickerEntry.payload).size() > 0)
						textY = tickerEntry.height - entry.originY - style[4];
					else if (messageEntry != null && ((Vector) messageEntry.payload).size() > 0)
						textY = messageEntry.height - entry.originY - style[4];
					else
						textY = messageEntry.height + messageEntry.originY - entry.originY - style[4];
				}

				if (style[0] == 1)
				{
					GameUtil.drawStringOutlinedInside(g, (String) entry.payload, entry.width, textY, style[2], style[3], entry.level);
				}
				else
				{
					g.setColor(style[2]);
					GameUtil.drawStringAt(g, (String) entry.payload, entry.width, textY, entry.level);
				}

				break;
			}

			case 19:
				GameUtil.drawBorderedBox(g, entry.timer, entry.width, entry.height, entry.originX, entry.originY);
				break;

			case 16:
			{
				// The counter uses the same resting line as banners: the top of the ticker, the
				// top of the message box, or the box's bottom edge.
				int baseY = 0;
				LinkedEntry tickerEntry = (LinkedEntry) this.entriesById.get(new Integer(this.tickerId));
				LinkedEntry messageEntry = (LinkedEntry) this.entriesById.get(new Integer(this.messageBoxId));

				if (tickerEntry != null && ((Vector) tickerEntry.payload).size() > 0)
					baseY = tickerEntry.height;
				else if (messageEntry != null && ((Vector) messageEntry.payload).size() > 0)
					baseY = messageEntry.height;
				else
					baseY = messageEntry.height + messageEntry.originY;

				// During its first two updates (startTick 0 and 1) the counter shows as a filled
				// block, and only then shows the icon, sign and digits.
				if (entry.startTick <= 1)
				{
					if (entry.startTick >= 0)
					{
						g.setColor(16777215);
						g.fillRect(entry.width, baseY - entry.originY, entry.originX, entry.originY);
					}
				}
				else
				{
					int[] counter = (int[]) this.currentCounter.payload;
					int drawX = entry.width;
					this.spriteSheets[entry.timer].drawFrame(g, entry.priority, drawX, baseY, 0, Graphics.BOTTOM | Graphics.LEFT);
					drawX += this.spriteSheets[entry.timer].getFrameWidth(entry.priority);

					if (counter[2] >= 0)
					{
						this.spriteSheets[counter[0]].drawFrame(g, counter[1] + 10, drawX, baseY, 0, Graphics.BOTTOM | Graphics.LEFT);
						drawX += this.spriteSheets[counter[0]].getFrameWidth(counter[1] + 10);
					}

					GameUtil.drawDigitString(g, this.spriteSheets[counter[0]], counter[1], String.valueOf(counter[2]), drawX, baseY, 0, Graphics.BOTTOM | Graphics.LEFT);
				}

				break;
			}

			case 15:
			{
				int baseY = 0;
				LinkedEntry tickerEntry = (LinkedEntry) this.entriesById.get(new Integer(this.tickerId));
				LinkedEntry messageEntry = (LinkedEntry) this.entriesById.get(new Integer(this.messageBoxId));

				if (tickerEntry != null && ((Vector) tickerEntry.payload).size() > 0)
					baseY = tickerEntry.height - entry.originY;
				else if (messageEntry != null && ((Vector) messageEntry.payload).size() > 0)
					baseY = messageEntry.height - entry.originY;
				else
					baseY = messageEntry.height + messageEntry.originY - entry.originY;

				// A banner likewise shows a filled block for its first two updates before its icon
				// and outlined text.
				if (entry.startTick <= 1)
				{
					if (entry.startTick >= 0)
					{
						g.setColor(16777215);
						g.fillRect(entry.width, baseY - entry.originY, entry.originX, entry.originY);
					}
				}
				else
				{
					int iconWidth = this.spriteSheets[entry.timer].getFrameWidth(entry.priority);
					this.spriteSheets[entry.timer].drawFrame(g, entry.priority, entry.width, baseY, 0, Graphics.BOTTOM | Graphics.LEFT);
					GameUtil.drawStringOutlinedInside(g, (String) entry.payload, entry.width + iconWidth, baseY, ((Integer) entry.extra).intValue(), 0, Graphics.BOTTOM | Graphics.LEFT);
				}

				break;
			}

			case 14:
			{
				// Negative remaining time is shown as 0. The width for the trailing mark assumes
				// every digit frame is as wide as the base frame.
				int secondsLeft = TimerRegistry.secondsLeft((Integer) entry.payload);

				if (secondsLeft < 0)
					secondsLeft = 0;

				GameUtil.drawDigitString(g, this.spriteSheets[entry.timer], entry.priority, String.valueOf(secondsLeft), entry.width, entry.height, entry.flags, entry.level);
				int textWidth = String.valueOf(secondsLeft).length() * this.spriteSheets[entry.timer].getFrameWidth(entry.priority);
				GameUtil.drawStringOutlinedInside(g, "\'", entry.width + textWidth, entry.height, 16777215, 0, entry.level);

				// Deleting here shifts the list under paintEntries, which is why that loop
				// re-reads the size and index.
				if (secondsLeft == 0)
				{
					this.deleteEntry(entry.id);
					this.sendCommand(15060, entry.extra);
				}

				break;
			}

			case 11:
			{
				this.spriteSheets[entry.timer].drawFrame(g, entry.priority, entry.width, entry.height, entry.flags, Graphics.TOP | Graphics.LEFT);
				int[] cooldown = (int[]) entry.payload;

				// Phase 2 draws shrinking frames in steps of two updates and nothing from
				// startTick 6 on. Phase 1 draws the fill anchored to the button's bottom edge, and
				// phase 0 draws only the sprite.
				switch (cooldown[1])
				{
					case 2:
						if (entry.startTick < 2)
						{
							g.setColor(16777215);
							g.drawRect(entry.width, entry.height, entry.originX - 1, entry.originY - 1);
							g.drawRect(entry.width + 1, entry.height + 1, entry.originX - 3, entry.originY - 3);
						}
						else if (entry.startTick < 4)
						{
							g.setColor(16777215);
							g.drawRect(entry.width - 1, entry.height - 1, entry.originX + 1, entry.originY + 1);
							g.drawRect(entry.width, entry.height, entry.originX - 1, entry.originY - 1);
						}
						else if (entry.startTick < 6)
						{
							g.setColor(16777215);
							g.drawRect(entry.width - 1, entry.height - 1, entry.originX + 1, entry.originY + 1);
						}

						break;

					case 1:
						GameUtil.drawBorderedBox(g, cooldown[3], entry.width, entry.height + entry.originY - cooldown[2], entry.originX, cooldown[2]);
				}

				break;
			}

			case 9:
			{
				int[] frames = (int[]) entry.payload;

				// The frame advances every delay + 1 ticks and wraps to index 0 after the last
				// frame.
				if (this.tick > entry.endTick + entry.priority)
				{
					if (entry.startTick < frames.length - 1)
						++entry.startTick;
					else
						entry.startTick = 0;

					entry.endTick = this.tick;
				}

				// A negative frame number leaves a gap in the animation, and a negative sheet
				// hides it.
				if (entry.active && entry.timer >= 0 && frames[entry.startTick] >= 0)
					this.spriteSheets[entry.timer].drawFrame(g, frames[entry.startTick], entry.width, entry.height, entry.flags, entry.level);

				break;
			}

			case 17:
			{
				g.setColor(entry.timer);
				int originalY = entry.height;
				int labelY = 0;
				// The label's own y is not used; it sits above the ticker, the message box or the
				// box's bottom edge, in that order.
				LinkedEntry tickerEntry = (LinkedEntry) this.entriesById.get(new Integer(this.tickerId));
				LinkedEntry messageEntry = (LinkedEntry) this.entriesById.get(new Integer(this.messageBoxId));

				if (tickerEntry != null && ((Vector) tickerEntry.payload).size() > 0)
					labelY = tickerEntry.height - entry.originY;
				else if (messageEntry != null && ((Vector) messageEntry.payload).size() > 0)
					labelY = messageEntry.height - entry.originY;
				else
					labelY = messageEntry.height + messageEntry.originY - entry.originY;

				GameUtil.drawStringOutlinedInside(g, (String) entry.payload, entry.width, labelY, entry.timer, entry.priority, entry.level);
				break;
			}

			case 12:
			{
				Vector lines = (Vector) entry.payload;
				Vector colors = (Vector) entry.extra;

				if (lines.size() > 0)
				{
					int clipX = g.getClipX();
					int clipY = g.getClipY();
					int clipWidth = g.getClipWidth();
					int clipHeight = g.getClipHeight();
					// The clip is limited to the ticker box and restored afterwards, so the
					// scrolling text cannot draw outside it.
					g.setClip(entry.width, entry.height, entry.originX, entry.originY);
					GameUtil.drawBorderedBox(g, entry.timer, entry.width, entry.height, entry.originX, entry.originY);
					String line = (String) lines.elementAt(0);
					int color = ((Integer) colors.elementAt(0)).intValue();
					// The first line starts at the right edge and moves 4 pixels left per tick,
					// vertically centred in the box.
					GameUtil.drawRichLines(g, line, entry.width + entry.originX - 4 * (this.tick - entry.endTick), entry.height + (entry.originY >> 1) - (NetTask.font.getHeight() >> 1), color, 0, false, Graphics.TOP | Graphics.LEFT);
					// Passing a null Graphics with the final flag set measures the line's width
					// without drawing it.
					int lineWidth = GameUtil.drawRichLines(null, line, 0, 0, 0, 0, true, 0);

					// the line has scrolled out to the left
					if (4 * (this.tick - entry.endTick) > entry.originX + lineWidth - 20)
					{
						// Example: a 200-pixel box and a 180-pixel line are dropped after 91
						// ticks, since 4 * 91 = 364 exceeds 360. The next line then enters from
						// the right.
						lines.removeElementAt(0);
						colors.removeElementAt(0);
						entry.endTick = this.tick;
					}

					g.setClip(clipX, clipY, clipWidth, clipHeight);
				}

				break;
			}

			case 13:
			{
				Vector lines = (Vector) entry.payload;
				Vector colors = (Vector) entry.extra;

				if (lines.size() > 0)
				{
					GameUtil.drawBorderedBox(g, entry.timer, entry.width, entry.height, entry.originX, entry.originY);
					int clipX = g.getClipX();
					int clipY = g.getClipY();
					int clipWidth = g.getClipWidth();
					int clipHeight = g.getClipHeight();
					g.setClip(entry.width, entry.height, entry.originX, entry.originY);
					String firstLine = (String) lines.elementAt(0);
					int firstColor = ((Integer) colors.elementAt(0)).intValue();

					// priority 0 shows the lines, 1 scrolls the first one out
					if (entry.priority == 0)
					{
						// The resting phase shows up to two lines, at a quarter and three quarters
						// of the box height.
						GameUtil.drawRichLines(g, firstLine, entry.width, entry.height + (entry.originY >> 2) - (NetTask.font.getHeight() >> 1) + 2, firstColor, 0, false, Graphics.TOP | Graphics.LEFT);

						if (lines.size() > 1)
						{
							String secondLine = (String) lines.elementAt(1);
							int secondColor = ((Integer) colors.elementAt(1)).intValue();
							GameUtil.drawRichLines(g, secondLine, entry.width, entry.height + entry.originY / 2 + (entry.originY >> 2) - (NetTask.font.getHeight() >> 1) + 2, secondColor, 0, false, Graphics.TOP | Graphics.LEFT);
						}

						// After 21 ticks at rest the box switches to the scrolling phase.
						if (this.tick - entry.endTick > 20)
						{
							entry.priority = 1;
							entry.endTick = this.tick;
						}
					}
					else
					{
						// The scrolling phase moves the first three lines up 2 pixels per tick, so
						// the third line rises into the lower slot.
						GameUtil.drawRichLines(g, firstLine, entry.width, entry.height - 2 * (this.tick - entry.endTick) + (entry.originY >> 2) - (NetTask.font.getHeight() >> 1) + 2, firstColor, 0, false, Graphics.TOP | Graphics.LEFT);

						if (lines.size() > 1)
						{
							String secondLine = (String) lines.elementAt(1);
							int secondColor = ((Integer) colors.elementAt(1)).intValue();
							GameUtil.drawRichLines(g, secondLine, entry.width, entry.height + entry.originY / 2 - 2 * (this.tick - entry.endTick) + (entry.originY >> 2) - (NetTask.font.getHeight() >> 1) + 2, secondColor, 0, false, Graphics.TOP | Graphics.LEFT);
						}

						if (lines.size() > 2)
						{
							String thirdLine = (String) lines.elementAt(2);
							int thirdColor = ((Integer) colors.elementAt(2)).intValue();
							GameUtil.drawRichLines(g, thirdLine, entry.width, entry.height + entry.originY - 2 * (this.tick - entry.endTick) + (entry.originY >> 2) - (NetTask.font.getHeight() >> 1) + 2, thirdColor, 0, false, Graphics.TOP | Graphics.LEFT);
						}

						// Once the scroll covers the font height, the first line is dropped and
						// the box goes back to its resting phase.
						if (2 * (this.tick - entry.endTick) > NetTask.font.getHeight())
						{
							entry.priority = 0;
							lines.removeElementAt(0);
							colors.removeElementAt(0);

							// With no lines left, the ticker drops back to rest on top of the
							// box's bottom edge.
							if (lines.size() == 0)
								this.ticker.height = (short) (this.messageBox.height + this.messageBox.originY - this.ticker.originY);
						}
					}

					g.setClip(clipX, clipY, clipWidth, clipHeight);
				}

				break;
			}

			case 20:
				if (entry.timer < this.spriteSheets.length && entry.priority < this.spriteSheets[entry.timer].getFrameCount())
				{
					// Same lift as in getSpriteBounds, so the drawn position and the reported
					// bounds match.
					int drawY = entry.height;
					LinkedEntry tickerEntry = (LinkedEntry) this.entriesById.get(new Integer(this.tickerId));
					LinkedEntry messageEntry = (LinkedEntry) this.entriesById.get(new Integer(this.messageBoxId));

					if (tickerEntry != null && ((Vector) tickerEntry.payload).size() > 0)
						drawY -= tickerEntry.originY;

					if (messageEntry != null && ((Vector) messageEntry.payload).size() > 0)
						drawY -= messageEntry.originY;

					this.spriteSheets[entry.timer].drawFrame(g, entry.priority, entry.width, drawY, entry.flags, entry.level);
				}
		}
	}


	private void sortEntries()
	{
		LinkedEntry current = null;
		int count = this.entries.size();
		LinkedEntry[] sorted = new LinkedEntry[count];
		this.entries.copyInto(sorted);
		// Shell sort on layer alone. Equal layers need not keep their insertion order, since shell
		// sort is not stable.
		int gapIndex = 0;

		// shell sort by layer
		for (gapIndex = 7; gapIndex < 17 && Tables.shellGaps[gapIndex] <= count / 9; ++gapIndex)
		{
		}

		// The first gap index is 7, raised while the next table gap is at most count / 9 but never
		// past 17. Passes then run from that gap index down to index 0.
		while (gapIndex >= 0)
		{
			int gap = Tables.shellGaps[gapIndex];

			for (int outer = gap; outer < count; ++outer)
			{
				current = sorted[outer];

				int inner;

				// Each pass is an insertion sort over elements gap apart, shifting larger layers
				// up until current fits.
				for (inner = outer - gap; inner >= 0 && sorted[inner].offset > current.offset; inner -= gap)
				{
					sorted[inner + gap] = sorted[inner];
				}

				sorted[inner + gap] = current;
			}

			--gapIndex;
		}

		this.entries.removeAllElements();

		for (int index = 0; index < count; ++index)
			this.entries.addElement(sorted[index]);
	}


	/**
	 * Template ids come from a separate counter and never clash with entry ids in lookups, because
	 * templates live in their own table.
	 */
	public int createTemplate()
	{
		ItemList template = new ItemList();
		// The template id is also its key in templates.
		template.id = this.templateIds.nextCounter();
		this.templates.put(new Integer(template.id), template);
		return template.id;
	}


	/**
	 * Appends one entry description, with id -1, growing the array by one. Negative flags, anchor,
	 * size, sheet, frame and startTick, and negative Integer payload or extra, are argument slots
	 * filled by applyTemplate. Layer, x, y and endTick are always taken as given.
	 */
	public void addTemplateEntry(int templateId, byte kind, int layer, byte flags, byte anchor, short x, short y, short w, short h, int sheet, int frame, Object payload, Object extra, int startTick, int endTick)
	{
		ItemList template = (ItemList) this.templates.get(new Integer(templateId));
		LinkedEntry entry = new LinkedEntry(-1, kind);
		entry.offset = layer;
		entry.flags = flags;
		entry.level = anchor;
		entry.width = x;
		entry.height = y;
		entry.originX = w;
		entry.originY = h;
		entry.timer = sheet;
		entry.priority = frame;
		entry.payload = payload;
		entry.extra = extra;
		entry.startTick = startTick;
		entry.endTick = endTick;
		LinkedEntry[] grown = new LinkedEntry[template.entries.length + 1];
		System.arraycopy(template.entries, 0, grown, 0, template.entries.length);
		grown[template.entries.length] = entry;
		template.entries = grown;
	}


	/**
	 * Creates one live entry per template entry, each with a fresh id and a link back to its
	 * source, and returns the first id. An empty template returns -1.
	 */
	public int instantiateTemplate(int templateId, short dx, short dy, int[] ints, Object[] objects)
	{
		ItemList template = (ItemList) this.templates.get(new Integer(templateId));
		int count = template.entries.length;
		int firstId = -1;

		for (int index = 0; index < count; ++index)
		{
			LinkedEntry source = template.entries[index];
			LinkedEntry instance = new LinkedEntry(this.entryIds.nextCounter(), source.kind);
			instance.templateId = template.id;
			instance.template = source;
			this.applyTemplate(instance, dx, dy, ints, objects);
			this.addEntry(instance);

			if (firstId == -1)
				firstId = instance.id;
		}

		return firstId;
	}


	/**
	 * Re-applies the template to the entries whose ids lie from firstId up to firstId plus the
	 * template size. A three-entry template at 40 covers 40, 41 and 42. This also resets their
	 * startTick and endTick.
	 */
	public void updateInstance(int templateId, int firstId, short dx, short dy, int[] ints, Object[] objects)
	{
		ItemList template = (ItemList) this.templates.get(new Integer(templateId));
		int lowId = firstId;
		int highId = firstId + template.entries.length;

		for (int index = 0; index < this.entries.size(); index++)
		{
			LinkedEntry entry = (LinkedEntry) this.entries.elementAt(index);

			if (entry.id >= lowId && entry.id < highId)
				this.applyTemplate(entry, dx, dy, ints, objects);
		}
	}


	/**
	 * Walks backwards so removing an element does not skip the one after it.
	 */
	public void removeInstance(int templateId, int firstId)
	{
		ItemList template = (ItemList) this.templates.get(new Integer(templateId));
		int lowId = firstId;
		int highId = firstId + template.entries.length;

		for (int index = this.entries.size() - 1; index >= 0; index--)
		{
			LinkedEntry entry = (LinkedEntry) this.entries.elementAt(index);

			if (entry.id >= lowId && entry.id < highId)
			{
				this.entriesById.remove(new Integer(entry.id));
				this.entries.removeElementAt(index);
			}
		}

		this.needsSort = true;
	}


	// negative template values are indexes (-1 - value) into the given arguments
	private void applyTemplate(LinkedEntry entry, short dx, short dy, int[] ints, Object[] objects)
	{
		// Example: a source sheet of -3 reads ints[2], while a source sheet of 4 is copied as 4.
		// Positions are always the source position plus dx and dy.
		LinkedEntry source = entry.template;
		entry.offset = source.offset;

		if (source.flags < 0)
			entry.flags = (byte) ints[-1 - source.flags];
		else
			entry.flags = source.flags;

		if (source.level < 0)
			entry.level = (byte) ints[-1 - source.level];
		else
			entry.level = source.level;

		entry.width = (short) (source.width + dx);
		entry.height = (short) (source.height + dy);

		if (source.originX < 0)
			entry.originX = (short) ints[-1 - source.originX];
		else
			entry.originX = source.originX;

		if (source.originY < 0)
			entry.originY = (short) ints[-1 - source.originY];
		else
			entry.originY = source.originY;

		if (source.timer < 0)
			entry.timer = ints[-1 - source.timer];
		else
			entry.timer = source.timer;

		if (source.priority < 0)
			entry.priority = ints[-1 - source.priority];
		else
			entry.priority = source.priority;

		// Only a negative Integer payload is replaced from objects; any other payload object is
		// the same instance in every copy of the template.
		if (source.payload != null && source.payload instanceof Integer)
		{
			int payloadIndex = ((Integer) source.payload).intValue();

			if (payloadIndex < 0)
				entry.payload = objects[-1 - payloadIndex];
			else
				entry.payload = source.payload;
		}
		else
		{
			entry.payload = source.payload;
		}

		if (source.extra != null && source.extra instanceof Integer)
		{
			int extraIndex = ((Integer) source.extra).intValue();

			if (extraIndex < 0)
				entry.extra = objects[-1 - extraIndex];
			else
				entry.extra = source.extra;
		}
		else
		{
			entry.extra = source.extra;
		}

		if (source.startTick < 0)
			entry.startTick = ints[-1 - source.startTick];
		else
			entry.startTick = source.startTick;

		// endTick is kept relative to the current tick, so timing restarts each time the template
		// is applied.
		entry.endTick = source.endTick + this.tick;
		entry.active = true;
	}
}
