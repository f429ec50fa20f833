package unnamed;

import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;

import javax.microedition.lcdui.Graphics;

public abstract class Actor implements AnimationListener, ScriptHandler, Steppable, Renderable
{




		
	/* 动画 */
	private Hashtable animations = new Hashtable();	

	/* 动画容器 */
	public Sprite motion;
	
	/* 命令发生器 */
	public Channel commandSink;
	
	public boolean mirrored;
	public boolean active;
	/* 可视标志  */
	public boolean visible = true;
	public boolean focused;
	/* 所属组号   */
	public int group;

	/* 静止  (not moving) */
	public boolean stationary;
	
	public boolean blocked;

	
	/* 列  (col) */
	public int col;
	/* 行  (row) */
	public int row;


	public int sight;
	public int cost;
	public int priority;
	
	public byte facing;
	
	public int speed;
	
	/* 是否被选中  */
	public boolean selected;

	private byte kind;
	private int count;
	private int actorId;
	private String name;
	private String[] nameParts;
	
	private boolean marked;
	
	/* 标志位 */
	public boolean dirty = false;
	public boolean paused = false;
	/* (holds flags) */
	public Hashtable flags = new Hashtable();
	public int turnCount;

	
	public int retryCount;
	
	/* 路径队列 */
	private Vector pathQueue = new Vector();
	/* 寻路标志 */
	public boolean pathing;
	/* 最后一次移动 */
	private int[] lastStep;

	
	/* 移动速度 (used with path) */
	private int pathMode;
	
	public boolean attacking;
	public boolean chasing;
	/* (target follow radius) */
	public int chaseRange;
	public int chaseSpeed;
	/* 目标ID   */
	public int targetId;
	/* 路点 */
	public Vector waypoints = new Vector();
	/* 最后一个路点 */
	public short[] lastWaypoint;
	/* 目标引用 */
	public int[] targetRef;

	public int spawnX;
	public int spawnY;
	public int destX;
	public int destY;
	public int speedX;
	public int speedY;

	
	/* The number of updates that the Actor has been motionless */
	private int idleTicks;
	
	public boolean ready = false;
	
	public boolean controlled = false;
	
	public int[] snapshot = null;
	
	public int[] lastPosition = null;
	
	/** The Actor this one is a child of */
	public Actor parent;
	
	/** A Vector of child Actors */
	public Vector children = new Vector();
	
	/** A Hashtable of Effects bound to this Actor. */
	private Hashtable effects = new Hashtable();
	
	public boolean done;

	/* Vitals and detail state, kept by GameUtil.handleActorUpdate */
	public int hp;
	public int hpMax;
	public int mp;
	public int mpMax;
	public boolean detailLoaded;
	public boolean detailRequested;

	// Set when a child could not walk to its place and follows the parent instead
	private boolean routeBlocked;

	public Actor(int kind, int count, int actorId)
	{
		// kind is truncated to a byte, so 300 becomes 44.
		this.kind = (byte)kind;
		this.count = count;
			
		this.actorId = actorId;
		this.name = "未知";
		
		motion = new Sprite(this);
		motion.setSpeed(45);
		mirrored = false;
		motion.setFacing(0);
		motion.setLayer(0);
		motion.setUpdating(true);
		motion.setSolid(false);
	}

	public byte getStatus()
	{
		return kind;
	}
	
	public int getCount()
	{
		return count;
	}

	public String getName()
	{
		return name;
	}
	
	public void setName(String name)
	{
		this.name = name;
		// The name must not be null. Text after the first '|' is split into nameParts; with no '|'
		// the name is kept whole and nameParts is null.
		dirty = true;
		int i = name.indexOf('|');
		if (i >= 0)
		{
			this.name = name.substring(0, i);
			nameParts = GameUtil.splitString(name.substring(i + 1), '|');
		}
		else
		{
			nameParts = null;
		}
	}

	public boolean isDead()
	{
		return marked;
	}
	
	/**
	 * Adds a child Actor to this Actor.
	 * @param a the Actor to add
	 * @return indicates whether or not the Actor was able to be added 
	 */
	public boolean addChild(Actor a)
	{
		// Each child uses two posTable entries (an x and a y offset), so capacity is half the
		// table length. Null, this Actor's own parent, and duplicates are refused.
		if ((a == null) ||
			(children.size() >= GameUtil.posTable.length >> 1) ||
			(a == parent) ||
			(children.contains(a)))
			return false;
		
		// A child belongs to one parent at a time, so it is detached from the old one first.
		if (a.parent != null)
			a.parent.removeChild(a);
		
		children.addElement(a);
		a.parent = this;
		layoutChildren();
		return true;
	}

	/**
	 * Removes a child Actor from this Actor.
	 */
	public void removeChild(Actor a)
	{
		a.parent = null;
		children.removeElement(a);
	}

	/**
	 * Removes all child Actors.
	 */
	public void removeAllChildren()
	{
		for (int i = children.size(); --i >=0;)
			((Actor)children.elementAt(i)).parent = null;
		
		children.removeAllElements();
	}

	/**
	 * Lays out this Actor's children (if any). 
	 */ 
	public void layoutChildren()
	{
		int n = children.size();
		if (n > 0)
		{
			int dx = 20, dy = 20;
			// With exactly two children the offset is halved along one axis: dx when facing is 0
			// or 3, otherwise dy. For example, n=2 and facing 0 give dx=10, dy=20.
			if (motion.getFacing() == 0 || motion.getFacing() == 3)
			{
				if (n == 2)
					dx >>= 1;
			}
			else if (n == 2)
				dy >>= 1;
			
			int anchorX = motion.getX() + dx * GameUtil.cornerDy[(motion.getFacing() << 1) + 0]; 
			int anchorY = motion.getY() + dy * GameUtil.cornerDy[(motion.getFacing() << 1) + 1]; 
			
			int x = 0;
			int y = 0;
			for (int i = 0; i < n; i++) 
			{
				Actor a2 = (Actor)children.elementAt(i);
				if (a2.motion.getSelectedIndex() == motion.getSelectedIndex()) 
				{
					// A child standing exactly on the parent clears routeBlocked and ends the
					// layout; the remaining children are not moved this call.
					if (a2.motion.getX() == a2.parent.motion.getX() &&
						a2.motion.getY() == a2.parent.motion.getY())
					{
						routeBlocked = false;
						return;
					}
					else
					{
						// Facings 0 and 3 read posTable pairs as (x, y); the other facings read
						// them swapped.
						x = anchorX + GameUtil.posTable[(i << 1) + ((motion.getFacing() == 0 || motion.getFacing() == 3) ? 0 : 1)] * GameUtil.cornerDx[(motion.getFacing() << 1) + 0]; 
						y = anchorY + GameUtil.posTable[(i << 1) + ((motion.getFacing() == 0 || motion.getFacing() == 3) ? 1 : 0)] * GameUtil.cornerDx[(motion.getFacing() << 1) + 1];
						if (a2.motion.getX() != x || a2.motion.getY() != y)
						{
							// routeBlocked stays set until some child reaches the parent's
							// position. Until then every child follows the parent instead of
							// taking its slot.
							if (GameWorld.board.isWalkable(a2.motion.getX(), a2.motion.getY()) && !routeBlocked)
							{
								a2.motion.moveTo(x, y, a2.spawnX, a2.spawnY, a2.motion.getSpeed(), this);
							}
							else
							{
								// 跟随父单位行动
								a2.motion.moveTo(a2.parent.motion.getX(), a2.parent.motion.getY(), a2.spawnX, a2.spawnY, a2.motion.getSpeed(), this);
								routeBlocked = true;
							}
						} // if
					} // else
				} // if
			} // for
		} // if
	}
	
	/**
	 * Moves this Actor when it is on the selected actor's layer,
	 * otherwise places it off-screen.
	 */
	public void moveTo(int v1, int v2, int v3, int v4, boolean immediate, int speed, int facing, int layer, int frame)
	{
		// Actors off the selected Actor's layer are parked at x = -1000 and keep v2 as y.
		if (GameWorld.selection.motion.getSelectedIndex() == motion.getSelectedIndex())
			motion.moveToWithOptions(v1, v2, v3, v4, immediate, speed, facing, layer, this, true, frame);
		else
			motion.setPosition(-1000, v2);
	}


	public abstract void drawBody(Graphics g, int x, int y);

	public void setBounds(int col, int row, int cost, int sight, int mirror, int width)
	{
		int[] region = new int[6];
		region[0] = col;
		region[1] = row;
		region[2] = cost;
		region[3] = sight;
		region[4] = mirror;
		region[5] = width;
		motion.setTextLayout(region);
	}
	
	public void dispose()
	{
		Vector v = motion.getChildNames();
		// Listeners are removed for every motion child before 10180 is sent.
		for (int i=0; i<v.size(); i++)
			ResourceCache.removeListener(this, (String)v.elementAt(i), false);
		sendCommand(10180, null);
	}
	
	/**
	 * Sends a command through the command sink.
	 */
	public synchronized void sendCommand(int opcode, Object payload) 
	{
		// commandSink must be set before any command is sent, including from dispose and
		// updateState. Each message is three ints: the registered id of this Actor, the opcode,
		// and the registered id of the payload.
		synchronized (commandSink) 
		{
			int[] msg = {
				commandSink.toIndex(this),
				opcode,
				commandSink.toIndex(payload)
			};
			commandSink.invoke("GameCommand", msg);
		}
	}
	/**
	 * Stores a copy of the values from an int[] array for later access.
	 */
	public void setSnapshot(int[] value)
	{
		// The copy keeps later changes to the caller's array out of the snapshot.
		snapshot = new int[value.length];
		System.arraycopy(value, 0, snapshot, 0, value.length);
	}

	/**
	 * Sets the ready flag unless this Actor is controlled.
	 * @param value the new ready flag
	 */
	public void setAllowed(boolean value)
	{
		// While controlled, ready cannot be changed here.
		if (!controlled)
			this.ready = value;
	}

	/**
	 * Sets whether this Actor is controlled.
	 * @param result 1 for controlled
	 */
	public void setControlled(int result)
	{
		controlled = (result == 1);
	}

	/**
	 * Gets whether this Actor is controlled.
	 * @return 1 if controlled
	 */
	public int getControlledFlag()
	{
		return controlled ? 1 : 0;
	}
	
	/**
	 * Gets whether this Actor is ready.
	 * @return 1 if this Actor is ready
	 */
	public int isReady()
	{
		return ready ? 1 : 0;
	}

	/* 执行脚本 */
	public void runScripts(String[] scripts)
	{
		for (int i = 0; i < scripts.length; i++)
			ResourceCache.request(this, scripts[i]);
	}

	public void setMotionVisible(boolean state)
	{
		motion.setVisible(state);
	}

	public void attachAnimation(String name)
	{
		// The key prefix matches onMessage. The stored AnimationState is handed to the motion and then
		// dropped from the table.
		String key = new StringBuffer().append("vmDataAnimate").append(name).toString();		
		AnimationState a = (AnimationState)animations.get(key);	
		motion.addChild(a);	
		animations.remove(key);
	}

	
	public void unloadAnimation(String name)
	{
		motion.removeChild(name);
		ResourceCache.removeListener(this, name, false);
	}
	

	
	/* 启用或禁用动画 */
	public void setAnimationState(String id, boolean play)
	{
		if (play)
			motion.enableChild(id);
		else
			motion.disableChild(id);
	}
	
	/**
	 * @param id Animation name
	 * @param paths sprite paths added as layers of the animation
	 */
	public void addAnimationLayers(String id, String[] paths)
	{
		for (int i = 0, l = paths.length; i < l; i++)
			motion.setChildText(id, paths[i]);
	}

	public boolean hasAllAnimations(String[] param)
	{
		boolean result = true;
		// An empty list counts as having all animations.
		for (int i = 0; i < param.length; i++)
		{
			if (!motion.hasChild(param[i]))
			{
				result = false;
				break;
			}
		}
		return result;
	}

	public boolean hasAnimation(String name)
	{
		return motion.hasChild(name);
	}

	

	public int[] getMotionData()
	{
		return motion.getBounds();
	}

	
	public String getDisplayName()
	{
		return getName();
	}

	public void setNameFromText(String name)
	{
		setName(name);
	}

	public int getFacing()
	{
		return facing;
	}

	public void setFacingValue(int value)
	{
		facing = (byte)value;
	}

	public int getSpeed()
	{
		return speed;
	}

	public void setSpeed(int speed)
	{
		this.speed = speed;
	}

	public int getSight()
	{
		return sight;
	}

	public int getCol()
	{
		return col;
	}

	public int getCost()
	{
		return cost;
	}

	public int getRow()
	{
		return row;
	}

	public int[] getTilePosition()
	{
		return new int[] { motion.getX(), motion.getY() };
	}
	
	public void setTile(int x, int y)
	{
		motion.setPosition(x, y);
	}

	public int getLayer()
	{
		return motion.getSelectedIndex();
	}
	public int getMovementType()
	{
		return motion.getTag();
	}

	public void playEffect(String name, int frame, int mode, int event)
	{
		motion.setChildState(name, frame, mode, event, this, false);
	}

	public int addEffect(AnimationState a, int options, int overlayId)
	{
		// options becomes the effect's width, which draw reads as anchor flags. overlayId becomes
		// its speed, which selects the draw mode. An effect with an existing uid replaces the old
		// one.
		a.setWidth(options);
		a.setSpeed(overlayId);
		a.setEnabled(true);
		effects.put( new Integer(a.getUid()), a);
		return a.getUid();
	}
	
	public void setActive(boolean result)
	{
		active = result;
	}

	public boolean isActive()
	{
		return active;
	}

	public void setVisible(boolean state)
	{
		visible = state;
	}

	public boolean isVisible()
	{
		return visible;
	}

	public int[] getStateArray()
	{
		// Thirteen entries in fixed order, from facing at index 0 through retryCount at index 12;
		// readers depend on the positions.
		return new int[] {
				motion.getFacing(),
				motion.getLayer(),
				motion.getFrame(),
				(motion.isActive() ? 1 : 0),
				(mirrored ? 1 : 0),
				(focused ? 1 : 0),
				(blocked ? 1 : 0),
				(stationary ? 1 : 0),
				(canMove() ? 1 : 0),
				group,
				(attacking ? 1 : 0),
				turnCount, retryCount
		};
	}
	

	public void removeEffectById(int overlayId)
	{
		effects.remove(new Integer(overlayId));
	}

	public void addMotionEffect(int facing, String id, int x, int y, int glow, int rotation, int opacity, int layer)
	{
		motion.addEffect((byte)facing, id, x, y, glow, rotation, opacity, layer);	
	}

	public void addTimedMotionEffect(int direction, String id, int x, int y, int xScale, int yScale, int imageSpeed, int recurrence, int options, int overlayId, int xOffset, int yOffset)
	{
		motion.addTimedEffect((byte)direction, id, x, y, xScale, yScale, imageSpeed, recurrence, options, overlayId, xOffset, yOffset);
	}

	public void addPathStep(int id, int speed)
	{
		motion.addPathStep(motion.getFacing(), id, speed);
	}

	public void setStationary(boolean result)
	{
		// While stationary the motion does not update.
		stationary = result;
		motion.setUpdating(!stationary);
	}

	public void setRouteState(int originPosition, int v2, int destination, int v4, int x, int y)
	{
		spawnX = originPosition;
		spawnY = v2;
		destX = destination;
		destY = v4;
		speedX = x;
		speedY = y;
		motion.mover.animBase = spawnX;
		motion.mover.stopBase = spawnY;
	}

	public void copyBounds(int col, int row, int cost, int sight, int mirror, int width)
	{
		setBounds(col, row, cost, sight, mirror, width);
	}

	/**
	 * 设置Actor的文字信息
	 * @param text the text of the item
	 * @param color its colour
	 * @param iconName setting name of the icon sprite, or null
	 * @param offsets extra values for the text item
	 */
	public void addTextItem(String text, int color, Object iconName, int[] offsets)
	{
		if (iconName == null)
			motion.addTextItem(text, color, null, null);
		else		
			motion.addTextItem(text, color, (SpriteSheet)GameUtil.getObjectSetting((String)iconName), offsets);
	}

	public void clearTextItems()
	{
		motion.clearTextItems();
	}

	public void setShowText(boolean value)
	{
		motion.setShowText(value);
	}

	public void setSolid(boolean value)
	{
		motion.setSolid(value);
	}
	
	public int getKindId() { return getStatus(); }
	public int getCategoryId() { return getCount(); }
	public int getMotionState() { return motion.getFacing(); }
	public AnimationState getAnimation(String id) { return motion.getChild(id); }

	public void sendCommandOnly(int opcode, Object payload)
	{
		sendCommand(opcode, payload);
	}

	public boolean findRoute(int range, int x, int y, int speed, int[] targetRef, boolean attacking)
	{
		boolean result = false;
		resetRoute();
    	if (GameWorld.board != null)
    	{
			// A negative speed means the motion's current speed. With no board, nothing routes and
			// false is returned.
			if (speed < 0)
				speed = motion.getSpeed();
    		result = tryRoute(motion.getX(), motion.getY(), x, y, range, speed, -1, targetRef, attacking);
    	}
    	return result;
	}

	public boolean routeTo(int range, int speed, Actor a, int[] targetRef, boolean attacking)
	{
		boolean result = false;
		resetRoute();
    	if (GameWorld.board != null)
    	{
			if (speed < 0)
				speed = motion.getSpeed();
    		// range becomes chaseRange. The target's id (getActorId, its actorsById key) becomes
    		// targetId, so the chase follows the target.
    		result = tryRoute(motion.getX(), motion.getY(), a.motion.getX(), a.motion.getY(), range, speed, a.getActorId(), targetRef, attacking);
    	}
    	return result;
	}
	
	public void clearRoute()
	{
		resetRoute();
	}

	// Sets both the facing and the layer of the motion
	public void setFacingAndLayer(int layer)
	{
		motion.setFacing(layer);
		motion.setLayer(layer);
	}

	// Turns toward the Actor with the given id; optionally sends a notification
	public void followUnit(int sourceId, boolean broadcast)
	{
		Actor target = GameWorld.getActorById(sourceId);
		if (target != null)
		{
			int[] info = GameUtil.directionBetween(motion.getFacing(), motion.getFrame(), motion.getX(), motion.getY(),
					target.motion.getX(), target.motion.getY());
			// Facing turns only while the motion is inactive; layer and frame always follow the
			// target.
			if (!motion.isActive())
				motion.setFacing(info[0]);
			motion.setLayer(info[0]);
			motion.setFrame(info[1]);
			if (broadcast)
				sendCommand(10040, null);
		}
	}

	public String[] getNameParts()
	{
		return nameParts;
	}
	
	public int getMotionSpeed()
	{
		return motion.getSpeed();
	}

	public void setMotionSpeed(int value)
	{
		motion.setSpeed(value);
	}

	public int getMotionFrame()
	{
		return motion.getFrame();
	}
	public void setMotionFrame(int value)
	{
		motion.setFrame(value);
	}

	/**
	 * Sets the blocked flag.
	 * @param value the blocked
	 */
	public void setBlocked(boolean value)
	{
		blocked = value;
	}

	public int getGroup()
	{
		return group;
	}
	public void setGroup(int groupId)
	{
		group = groupId;
	}

	public int getMotionLayer()
	{
		return motion.getLayer();
	}
	public void setMotionLayer(int value)
	{
		// A negative value makes the layer follow the current facing.
		if (value < 0)
			motion.setLayer(motion.getFacing());
		else
			motion.setLayer(value);
	}

	public boolean isMoving()
	{
		return motion.isActive();
	}
	public void setSelected(boolean value)
	{
		selected = value;
	}

	public boolean isSelected()
	{
		return selected;
	}

	public Actor getParent()
	{
		return parent;
	}

	public void recordLastPosition()
	{
		// Only the first call records a position. Later calls keep it until lastPosition is set
		// back to null.
		if (lastPosition == null)
		{
			lastPosition = new int[2];
			lastPosition[0] = (motion.getX());
			lastPosition[1] = (motion.getY());
		}
	}


	public boolean hasFlag(int f)
	{
		return (flags.get(new Integer(f)) != null);
	}

	public void addFlag(int f)
	{
		Integer flag = new Integer(f);
		// The same Integer is used as key and value, so presence alone carries the flag.
		flags.put(flag, flag);
	}

	public void removeFlag(int f)
	{
		flags.remove(new Integer(f));
	}

	public void clearFlags()
	{
		flags.clear();
	}
	
	// Queues the given path points (and optionally a final point) and starts walking them
	public void startPath(boolean start, int layer, int destination, int speed, int[] move)
	{
		clearPath();
		// move holds x,y pairs, and a trailing odd element is ignored. For example, {10,20,30,40}
		// queues two points. pathMode is later passed as the move speed.
		for (int i = 0; i < move.length >> 1; i++)
			pathQueue.addElement(new int[] { move[i << 1], move[(i << 1) + 1] });
		if (start)
			pathQueue.addElement(new int[] { destination, speed });
		pathMode = layer;
		pathing = true;
	}

	public void advancePath()
	{
		if (pathQueue.size() > 0)
		{
			// This jumps straight to the final queued point and drops the rest.
			int[] d = (int[])pathQueue.lastElement();
			motion.setPosition(d[0], d[1]);
		}
		clearPath();
	}

	public int getSpeedPercent()
	{
		return motion.getSpeedPercent();
	}
	public void setSpeedPercent(int percent)
	{
		motion.setSpeedPercent(percent);
	}
	/**
	 * Activates the supplied child.
	 * @param subAnimId
	 */
	public void setMotionSprite(String subAnimId)
	{
		motion.selectChild(subAnimId);
	}
	
	public void setMotionSequence(String id, int layer)
	{
		motion.setChildLevel(id, layer);
	}
	
	public void resetMotion()
	{
		motion.sortChildren();
	}

	public boolean isDone()
	{
		return done;
	}

	public void refreshState(boolean result)
	{
		updateState(motion.getFacing(), false, result, focused);
	}

	public void setFocused(boolean b)
	{
		this.focused = b;
	}

	public boolean isMarked()
	{
		return marked;
	}

	public void setMarkedFlag(boolean value)
	{
		marked = value;
	}

	public void setFrameArrays(String id, int layer, int[] timing, int v3, int[] facing)
	{
		// facing is paired with timing by index, so it must be at least as long.
		for (int i = 0, l = timing.length; i < l; i++)
		{
			motion.updateChild(id, layer, timing[i], v3, facing[i]);			
		}
	}

	/**
	 * Sets the facing, active and mirror flags for this Actor.
	 * @param facing the new facing direction
	 * @param activeFlag the new active flag
	 * @param mirrorFlag the new mirror flag
	 * @param focused
	 */
	public void updateState(int facing, boolean activeFlag, boolean mirrorFlag, boolean focused)
	{
		boolean result = false;
		// A facing change also sets the layer. Any change sends 10040 and 15050 once.
		if (motion.getFacing() != facing)
		{
			motion.setFacing(facing);
			motion.setLayer(facing);
			result = true;
		}
		if (motion.isActive() != activeFlag || this.focused != focused)
		{
			this.focused = focused;
			motion.setActive(activeFlag);
			result = true;
		}
		if (this.mirrored != mirrorFlag)
		{
			this.mirrored = mirrorFlag;
			result = true;
		}
		if (result)
		{
			sendCommand(10040, null);
			sendCommand(15050, null);
		}
	}
	

	public Object getData(String key)
	{
		return animations.get(key);
	}

	/**
	 * This table also holds the "vmDataAnimate" entries, so other keys must not use that prefix.
	 */
	public void putData(String key, Object value)
	{
		animations.put(key, value);
	}
	
	public void removeData(String key)
	{
		animations.remove(key);
	}
	
	

	/**
	 * 根据动画数据来创建实际的动画效果（AnimationState）
	 * 
	 * Creates an animation effect from SpriteSet, stores it and
	 * then sends a command on completion.  
	 * @param animId Animation name
	 * @param animOwner Animation data
	 */
	public void onMessage(String animId, SpriteSet animOwner)
	{
		// 创建一个Effect，其名称为传入的数据名
		AnimationState anim = new AnimationState(animId);	
		// 为Effect设置动画数据
		anim.setSheet(animOwner);
		// 引用这个Effect， 以便在必要到时候可以通过的名称获得它
		putData(new StringBuffer().append("vmDataAnimate").append(animId).toString(), anim);
		// 动画创建结束， 发送消息。
		sendCommand(10020, animId);
	}

	/**
	 * Called by an AnimationState played with loops > 0 when it reaches its end. The script gets
	 * the event id it chose in playEffect as the command, with the AnimationState uid.
	 */
	public void onEvent(int eventId, int uid)
	{
		sendCommand(eventId, new Integer(uid));
	}

	/**
	 * Indicates whether this actor is idle: the motion is not busy and no effect has a pending event.
	 */
	public boolean isIdle() {
		if (!motion.isBusy() && effects.size() == 0)
			return true;
		
		if (!motion.isBusy())
		{
			for (Enumeration e = effects.elements(); e.hasMoreElements(); )
			{
				if (((AnimationState)e.nextElement()).hasPendingEvent())
					return false;
			}
			
			return true;
		}
		
		return false;
	}

	/**
	 * Updates the Actor.
	 */
	public void updateEffects()
	{
		// Effects advance first, then movement. A queued path takes precedence over waypoint
		// following.
		for (Enumeration e = effects.elements(); e.hasMoreElements(); )
			((AnimationState)e.nextElement()).advanceFrame();


		
		if (pathing)
			stepPath(); // 走路命令		
		else if (attacking)
			followWaypoints();

		// Reset idle counter if motion has occurred
		if (motion.isActive() || motion.mover.running || blocked)
			idleTicks = 0;

		// The idle counter is reset before this check when anything moved or blocked. With
		// idleLimit 10, the command fires on the 12th consecutive idle update, and then the count
		// starts over.
		if (idleTicks > Config.idleLimit)
		{
			if (attacking)
			{
				if (destY != speedY)
					sendCommand(10170, new Integer(speedY));
			}
			else
			{
				if (spawnY != speedX)
					sendCommand(10170, new Integer(speedX));
			}
				
			idleTicks = 0;
		}
		else
			idleTicks++;
	}
	
	public abstract boolean canMove();
	
	public int getActorId()
	{
		return actorId;
	}
	
	/**
	 * Draws the effects of this Actor.
	 */
	public void draw(Graphics g, int xOrigin, int yOrigin, boolean transition)
	{
		int[] bounds = motion.getBounds();
		for (Enumeration e = effects.elements(); e.hasMoreElements(); )
		{
			AnimationState a = (AnimationState)e.nextElement();
			if (transition)
			{
				// During a transition only effects with speed 2 are drawn, and they are drawn
				// directly. Outside a transition those same effects are skipped.
				if (a.getSpeed() != 2)
					continue;
				a.drawAt(g, computeX(a.getWidth(), bounds) - xOrigin, computeY(a.getWidth(), bounds) - yOrigin);
				continue;
			}
			
			int destX = computeX(a.getWidth(), bounds);
			int destY = computeY(a.getWidth(), bounds);
			// Speed 0 and 3 are handed to the board, differing only in the last flag. Every other
			// speed is drawn immediately.
			if (a.getSpeed() == 0)
				GameWorld.board.addEffectCommand(a, destX - xOrigin, destY - yOrigin, false);
			else if (a.getSpeed() == 3)
				GameWorld.board.addEffectCommand(a, destX - xOrigin, destY - yOrigin, true);
			else if (a.getSpeed() == 2)
				continue;
			else
				a.drawAt(g, destX - xOrigin, destY - yOrigin);
		}
	}
	
	/**
	 * Only the first matching flag applies. For example, bounds {100,50,40,30} with mode 16 gives
	 * x = 100 + 20 = 120.
	 */
	private int computeX(int mode, int[] bounds)
	{
		int result = bounds[0];
		if ((mode & 8) != 0)
			result += bounds[2];
		else if ((mode & 16) != 0)
			result += (bounds[2] >> 1);
		else if ((mode & 64) != 0)
			result = motion.getX();
		return result;
	}

	/**
	 * Flag 2 anchors at the bottom edge, 32 at the middle, 128 at the motion y, and 256 moves up
	 * by the motion height. Only the first matching flag is used.
	 */
	private int computeY(int mode, int[] bounds)
	{
		int result = bounds[1];
		if ((mode & 2) != 0)
			result += bounds[3];
		else if ((mode & 32) != 0)
			result += (bounds[3] >> 1);
		else if ((mode & 128) != 0)
			result = motion.getY();
		else if ((mode & 256) != 0)
			result -= motion.getTextHeight();
		return result;
	}
	
	/* 沿路点移动 */
	private void followWaypoints()
	{
		if (waypoints.size() > 0)
		{
			// The last waypoint is the destination. When targetId names a live Actor, that Actor's
			// current position is used instead, so the chase follows a moving target.
			short[] t = (short[])waypoints.lastElement();
			short[] d = new short[] { t[0], t[1] };
			if (targetId >= 0)
			{
				Actor a2 = GameWorld.getActorById(targetId);
				if (a2 != null)
				{
					d[0] = (short)a2.motion.getX();
					d[1] = (short)a2.motion.getY();
				}
			}
			// Once within chaseRange the route ends early, and the mover is turned back on in
			// place of further waypoints.
			if (chaseRange > 0 && GameUtil.distanceBetween(motion.getX(), motion.getY(), d[0], d[1]) <= chaseRange)
			{
				motion.mover.finish(true);
				waypoints.removeAllElements();
			}			
			else
			{
				d = (short[])waypoints.firstElement();
				if (motion.getX() == d[0] && motion.getY() == d[1])
				{
					// A reached waypoint is dropped and the next one is examined in the same tick.
					// The recursion stops when the list empties or an unreached point is found.
					waypoints.removeElementAt(0);
					followWaypoints();
					return;
				}
				// moveTo is issued only when the goal changes, so an in-progress move is not
				// restarted every tick.
				if (lastWaypoint == null || lastWaypoint[0] != d[0] || lastWaypoint[1] != d[1])
				{
					motion.moveTo(d[0], d[1], destX, destY, chaseSpeed, this);
					lastWaypoint = d;
				}
			}
		}
		
		if (waypoints.size() == 0)
		{
			if (!chasing)
			{
				// targetRef is saved first because resetRoute sets it to null.
				int[] r = targetRef;
				resetRoute();
				if (r != null)
					sendCommand(10120, r);
			}
			else
			{
				// No waypoints left, but still chasing...
				if (targetId >= 0)
				{
					short[] t = new short[] { (short)motion.getX(), (short)motion.getY() };
					if (waypoints.size() > 0)
						t = (short[])waypoints.lastElement();
					Actor a2 = GameWorld.getActorById(targetId);
					if (a2 != null && GameUtil.distanceBetween(t[0], t[1], a2.motion.getX(), a2.motion.getY()) > chaseRange)
						 tryRoute(motion.getX(), motion.getY(), a2.motion.getX(), a2.motion.getY(), chaseRange, chaseSpeed, targetId, targetRef, chasing);
					else
					{
						if (a2 == null)
							resetRoute();
					}
				}
				else
					resetRoute();
			}
		}
	}

	/**
	 * 根据地图格子搜索路径
	 */
	public boolean tryRoute(int x, int y, int tx, int ty, int range, int speed, int targetId, int[] targetRef, boolean attacking)
	{
		// Any flag at all blocks routing. The reset below is also skipped, so an earlier route
		// stays in place while a flag is held.
		if (flags.size() > 0)
			return false;

		// This runs before resetRoute, which clears targetRef. Only here can the selected Actor's
		// previous target still be sent with 10121.
		if (this == GameWorld.selection)
		{
			if (this.targetRef != null)
				// 向目标命令
				sendCommand(10121, this.targetRef);
		}

		resetRoute();
	   	// Pixels become grid cells by integer division. For example, x=40 with halfTileWidth 16
	   	// gives cell 2.
	   	int sx = x / GameWorld.board.halfTileWidth;
	   	int sy = y / GameWorld.board.halfTileHeight;
	   	int ex = tx / GameWorld.board.halfTileWidth;
	   	int ey = ty / GameWorld.board.halfTileHeight;
	   	
		short[][] route = null;
		route = GameWorld.board.findPath(sx, sy, ex, ey);

		// This sets attacking and chasing even when no path is found. The next tick then takes the
		// chasing branch of followWaypoints, which routes again.
		if (attacking) // 进攻与追击
		{
  			this.attacking = true;
  			this.chasing = true;
		}

		if (route != null)
		{
			this.attacking = true;
			this.chaseRange = range;
			this.chaseSpeed = speed;
			this.targetId = targetId;
			this.lastWaypoint = null;
			// 移动信息
			this.targetRef = targetRef;

			// Start point, the centres of the intermediate tiles, then the end point
			waypoints.addElement(new short[] { (short)x, (short)y });
			for (int i = 1; i < route.length - 1; i++)
				waypoints.addElement(new short[] { (short)(route[i][0] * GameWorld.board.halfTileWidth + GameWorld.board.halfTileWidth / 2),
						(short)(route[i][1] * GameWorld.board.halfTileHeight + GameWorld.board.halfTileHeight / 2) });
			waypoints.addElement(new short[] { (short)tx, (short)ty });
			// This is one shared slot. The last Actor to route overwrites it, and any Actor's
			// resetRoute clears it.
			Config.currentRoute = route;
			
			return true;
		}

		return false;
	}
	
	/* 重置寻路状态 */
	public void resetRoute()
	{		
		attacking = false;
		chasing = false;
		chaseRange = 0;
		targetId = -1;
		// chaseSpeed defaults to the motion speed, and the mover stays off while stationary.
		chaseSpeed = motion.getSpeed();
		waypoints.removeAllElements();
		lastWaypoint = null;
		targetRef = null;
		motion.mover.finish(!stationary);
		blocked = false;
		Config.currentRoute = null;
	}
	
	
	/* 单步寻路命令 */
	public void stepPath()
	{
		if (pathQueue.size() > 0)
		{
			int[] i = (int[])pathQueue.firstElement();
			if (motion.getX() == i[0] && motion.getY() == i[1])
			{
				pathQueue.removeElementAt(0);
				stepPath();
				return;
			}
			// As with waypoints, a move starts only when the head point changes.
			if (lastStep == null || lastStep[0] != i[0] || lastStep[1] != i[1])
			{
				// 开始移动
				motion.moveTo(i[0], i[1], destX, destY, pathMode, this);
				lastStep = i;
			}
		}
		if (pathQueue.size() == 0)
			clearPath();
	}
	
	public void clearPath()
	{
		pathQueue.removeAllElements();
		lastStep = null;
		pathing = false;
		// pathMode falls back to the motion speed.
		pathMode = motion.getSpeed();
	}
	
	public void sendTarget(int xx, int yy)
	{
		sendCommand(10050, new int[] { xx, yy });
	}
}
