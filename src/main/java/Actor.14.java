/**
 * Actors are chained from firstActor through nextActor, and loops walk that chain until null.
 */
final class Actor {
	
	public static final int[] defaultStats = {34, 96, 0, 0, 3};
	public int speed = 0;
	int animFrame2 = 0;
	int fixedOriginX = 0;
	int flags = 0;
	final byte[] state = new byte[19];
	final short[] stats = new short[10];
	int heading = 0;
	public Actor target;
	public static Actor[] allUnits;
	public int health2;
	static int[] rectBuf = new int[4];
	static int[] cellIndex = new int[9];
	Actor nextActor;
	Actor nextNode;
	Actor lastNode;
	static Actor firstActor;
	static Actor current = null;
	public int posX;
	public int posY;
	public int animFrame3;
	public Sprite sprite;
	public Actor target2;
	public int attackCooldown2;
	public int[] cornerX;
	public int[] heights;
	public int blockedCount;
	public int clampX;
	public int fVars;
	public static short[] stepTable;
	public static int mode = 0;
	public static final int[] candidateX = new int[4];
	public boolean active = false;
	public static Actor focusUnit = null;
	static Actor playerUnit = null;
	static int actionDelay;
	static Actor hoverActor;
	int level = 3;
	int levelIndex = 0;
	boolean blocked2;
	public boolean isSmall = false;
	public int baseHeight = -1;
	public int cooldown;
	int idleTicks = 0;
	int actionTimer = 0;
	public int anchorX;
	public int anchorY;
	public int aimAngle;
	int idleThreshold;
	int homeX2;
	public static int actionMode = 0;
	public int animFrame;
	public int animDir;
	public int attackKind;
	public static int activeSlot = -1;
	public static boolean showStats = false;
	int pauseTicks = 0;
	// Footprint trail: groups of four entries (x, y, time stamp, frame).
	public long[] keyBits = new long[24];
	int resetCount;
	public static int aimDirection = -1;
	public static int attackHoldTicks = -1;
	int cooldownCount;
	int bounceTimer;
	int cooldown2;
	int aggroRange;
	int chargeTimer;
	int idleTicks2;
	int chainIndex;
	static int chaseAccum;
	Actor altTarget;
	int dodgeCount;
	public int momentum;
	public int deathTimer = 0;
	public static int aimX2;
	boolean dying;
	static int[] actionCooldowns = new int[4];
	public static int[] speedPresets = {15360, 15, 5120, 15360, 15, 5120, 15360,
			15, 5120, 15360, 15, 5120, 15360, 15, 5120, 15360,
			15, 5120, 15360, 15, 5120, 15360, 15, 5120, 15360,
			15, 5120, 15360, 15, 5120, 15360, 15, 5120, 15360,
			15, 5120};
	public static byte[] buffer2;
	
	public final void setState(int newMode) {
		if(newMode == actionMode) return;
		// chaseAccum is kept only when mode 11 moves on to 11 or 6.
		if((actionMode == 0xb) && ((newMode != 0xb) && (newMode != 0x6)))
			chaseAccum = 0;
		if(Game.isBusy() && (newMode == 0xa)) return;
		sprite.setFrame(0);
		// activeSlot keeps the mode being left; the cases below read it.
		activeSlot = actionMode;
		Game.cursorActive = false;
		Game.cameraFree = true;
		Game.cursorDelay = 500;
		Game.cursorStep = 0xffffffff;
		switch(newMode) {
			case 0:
				target = null;
				if((activeSlot == 4) || (activeSlot == 5)) {
					Game.cursorOnTarget = false;
					Game.moveCursor(MathUtil.fromFixed(posX), MathUtil.fromFixed(posY), 0, 0);
					Game.centerOn(posX, posY);
					Game.updateCursor();
				} else
				if(activeSlot == 6) {
					// Facing times four gives the 16-step code, and adding 8 turns it around. For
					// example, facing 1 (code 4) gives 12.
					int dirIndex = ((state[1] * 4) + 8) & 0xf;
					if((target2 != null) && (target2.stats[0] > 0)) {
						Game.cursorMode = 8;
						if(!Game.autoAim && !isSmall) computeMoveTarget(dirIndex);
						target2.flags &= ~0x2004;
					} else {
						Game.cursorMode = 8;
						Game.moveCursor(MathUtil.fromFixed(posX), MathUtil.fromFixed(posY), 0, 0);
						Game.cursorReset = 1;
					}
					state[1] &= 3;
					target2 = null;
				}
				if(Game.previousUnit == this) {
					Game.selectedUnit = this;
					// A facing stored as a 16-step code is reduced back to one of the four facings
					// 0..3.
					if(state[1] >= 4) state[1] /= 4;
				}
				if((MathUtil.frameCounter & 1) == 0) {}
				animFrame = 0;
				state[1] &= 3;
				animDir = -1;
				break;
			case 7:
				resetFlags();
				break;
			case 1:
				break;
			case 3:
				Game.moveCursor(MathUtil.fromFixed(posX), MathUtil.fromFixed(posY), 0, 0);
				break;
			case 2:
				startMove();
				break;
			case 5:
				// This returns before actionMode changes, yet the sprite frame, activeSlot and
				// cursor fields above are already reset.
				if(state[3] == 0) return;
				attackKind = -1;
				if(activeSlot == 4) computeMoveTarget(0);
				break;
			case 4:
				Game.cursorMode = 8;
				break;
			case 8:
			case 9:
				centerCursor();
				active = false;
				break;
			case 10:
				Game.menuOpen = true;
				Game.openRangeMarker((MathUtil.screenWidth() - 48) / 2, (MathUtil.screenHeight() - 48) / 2, 100, 100,
						Game.weaponStat(state[3], 5), Game.weaponStat(state[3], 4));
				break;
			case 11:
				if((activeSlot == 4) || (activeSlot == 5)) {
					Game.cursorMode = 8;
					Game.cursorOnTarget = false;
					Game.moveCursor(MathUtil.fromFixed(posX), MathUtil.fromFixed(posY), 0, 0);
				}
				acquireTarget();
				// Returns before actionMode is assigned and before the range marker or animation
				// updates below.
				return;
			case 6:
				if((target2 = altTarget) != null) {
					if((target2.state[0] == 2) || (target2.state[0] == 3)) {
						actionMode = 6;
						playerUnit = target2;
						Game.previousUnit = Game.selectedUnit;
						Game.selectedUnit = playerUnit;
						hoverActor = playerUnit;
						Game.cursorMode = 1;
						Game.centerOn(playerUnit.posX, playerUnit.posY);
						Game.updateCursor();
						MathUtil.clearKeys();
						Game.cameraFree = false;
						Game.targetLocked = true;
						Game.cursorDelay = 500;
						Game.cursorStep = 1;
						Game.applyView(Game.viewIndex);
						if(Game.scriptId >= 0) {
							Actor units = firstActor;
							// During a script, every actor with state[6] == 3 is pointed at the
							// new target.
							for(; units != null; units = units.nextActor)
								if(units.state[6] == 3) units.setAction((byte)2, target2);
						}
						playerUnit.levelIndex = 0;
						playerUnit.momentum = 0;
						// A state[3] of 4 is applied when itemCounts[4] is positive and there is
						// no script, the turn count is zero, or this actor already has 4.
						if((Game.itemCounts[4] > 0) && ((Game.scriptId == -1) || (Game.turnCount == 0) || (state[3] == 4)))
							playerUnit.state[3] = 4;
						break;
					}
				}
				return;
			default:
				return;
		}
		// Must run before actionMode is overwritten, since it tests the mode being left.
		if((actionMode == 10) && (actionMode != newMode)) Game.closeRangeMarker();
		// Going back to mode 0 from 4 or 5 skips the animation refresh.
		if((newMode != 0) || ((activeSlot != 4) && (activeSlot != 5)))
			setAnimFrame(this, animFrame, state[1], animDir);
		actionMode = newMode;
	}
	
	private void updateView() {
		setAnimFrame(this, animFrame, state[1], animDir);
		if(this == Game.selectedUnit) centerCamera();
	}
	
	private void centerCamera() {
		Game.updateCamera();
		sprite.setPosition(MathUtil.fromFixed(posX) - TileMap.cameraX(0),
				MathUtil.fromFixed(posY) - TileMap.cameraY(0));
	}
	
	private void readKeyDirection(int[] dir) {
		if(MathUtil.isKeyDown(3) || MathUtil.isKeyDown(10)) {
			dir[0] = -1;
			state[1] = 2;
		}
		if(MathUtil.isKeyDown(4) || MathUtil.isKeyDown(12)) {
			dir[0] = 1;
			state[1] = 0;
		}
		// Later checks override earlier ones: down beats up, and up beats right and left.
		if(MathUtil.isKeyDown(1) || MathUtil.isKeyDown(8)) {
			dir[1] = -1;
			state[1] = 1;
		}
		if(MathUtil.isKeyDown(2) || MathUtil.isKeyDown(14)) {
			dir[1] = 1;
			state[1] = 3;
		}
		if(MathUtil.isKeyDown(7)) {
			dir[0] = -1;
			dir[1] = -1;
			state[1] = 1;
		}
		if(MathUtil.isKeyDown(9)) {
			dir[0] = 1;
			dir[1] = -1;
			state[1] = 1;
		}
		if(MathUtil.isKeyDown(13)) {
			dir[0] = -1;
			dir[1] = 1;
			state[1] = 3;
		}
		if(MathUtil.isKeyDown(15)) {
			dir[0] = 1;
			dir[1] = 1;
			state[1] = 3;
		}
		// When a diagonal key is first held (showStats still false), the facing is flipped to the
		// horizontal side. While it stays held, the vertical facing from the first pass stands.
		// For example, key 7 gives 2 on the first call and 1 after that.
		if(MathUtil.isKeyDown(7)) {
			dir[0] = -1;
			dir[1] = -1;
			if(showStats) {
			} else
				if(state[1] == 1) state[1] = 2;
				else state[1] = 1;
		}
		if(MathUtil.isKeyDown(9)) {
			dir[0] = 1;
			dir[1] = -1;
			if(showStats) {
			} else
				if(state[1] == 1) state[1] = 0;
				else state[1] = 1;
		}
		if(MathUtil.isKeyDown(13)) {
			dir[0] = -1;
			dir[1] = 1;
			if(showStats) {
			} else
				if(state[1] == 3) state[1] = 2;
				else state[1] = 3;
		}
		if(MathUtil.isKeyDown(15)) {
			dir[0] = 1;
			dir[1] = 1;
			if(showStats) {
			} else
				if(state[1] == 3) state[1] = 0;
				else state[1] = 3;
		}
		// Records whether this call saw a diagonal, which the toggles above read on the next call.
		if((dir[0] != 0) && (dir[1] != 0)) showStats = true;
		else showStats = false;
	}
	
	private static void readRawDirection(int[] dir) {
		dir[1] = 0;
		dir[0] = 0;
		// Diagonal keys 7, 9, 13 and 15 are ignored here; right overrides left, and down overrides
		// up.
		if(MathUtil.isKeyDown(3) || MathUtil.isKeyDown(10)) dir[0] = -1;
		if(MathUtil.isKeyDown(4) || MathUtil.isKeyDown(12)) dir[0] = 1;
		if(MathUtil.isKeyDown(1) || MathUtil.isKeyDown(8)) dir[1] = -1;
		if(MathUtil.isKeyDown(2) || MathUtil.isKeyDown(14)) dir[1] = 1;
	}
	
	private void directionFromFacing(int[] dir) {
		// Sets only the axis of the facing, leaving the other entry unchanged.
		if(state[1] == 2) dir[0] = -1;
		if(state[1] == 0) dir[0] = 1;
		if(state[1] == 1) dir[1] = -1;
		if(state[1] == 3) dir[1] = 1;
	}
	
	private void processInput() {
		attackCooldown2 = 0;
		aimDirection = -1;
		// -25 is ~24 and clears bits 0x08 and 0x10.
		flags &= -25;
		int[] dir = new int[] {0, 0};
		readKeyDirection(dir);
		if(MathUtil.isKeyPressed(6) && !Game.menuOpen) {
			setState(11);
			return;
		}
		if((MathUtil.isKeyPressed(11) || MathUtil.isKeyPressed(5)) && (state[3] == 0) &&
				((Game.scriptId == -1) || ((Game.scriptStep != 0x1b) && (Game.scriptStep != 0x3a) &&
						(Game.scriptStep != 0x25)))) {
			target2 = pickTarget(this, false);
			setState(7);
			updateAi3();
			return;
		}
		// Acts only when no direction is held.
		if((MathUtil.isKeyPressed(11) || MathUtil.isKeyPressed(5)) && (dir[0] == 0) && (dir[1] == 0)) {
			if(state[3] == 0x8) {
				setState(8);
				setAnimFrame(this, 0, state[1], -1);
				return;
			}
			if(state[3] == 0x9) {
				setState(9);
				setAnimFrame(this, 0, state[1], -1);
				return;
			}
			if(state[3] == 0xa) {
				setState(10);
				setAnimFrame(this, 0, state[1], -1);
				return;
			}
			target2 = pickTarget(this, false);
			if((target2 != null) && ((state[3] == 3) || (state[3] == 5)))
				focusUnit = pickTarget(this, true);
			if(target2 != null) target2.resetAlphaTimer();
			if(focusUnit != null) focusUnit.resetAlphaTimer();
			if(state[3] != 0)
				if((target2 != null) || ((Game.scriptId > 0) && ((Game.scriptStep == 0x29) || (Game.scriptStep == 1)))) setState(5);
				else setState(4);
		}
		if((dir[0] == 0) && (dir[1] == 0)) {
			if((animFrame != 0) && (animFrame != 0)) {
				animFrame = 0;
				animDir = -1;
				if((MathUtil.frameCounter & 1) == 0) {
					animFrame = 0;
					animDir = 1;
				}
			}
			if((animFrame == 0) && sprite.isFinished()) {
				animDir = -1;
				animFrame = 0;
			}
			aimAngle = -1;
			speed = 0;
		} else {
			animFrame = 167;
			animDir = -1;
			tryMove(dir[0], dir[1]);
			Game.moveCursor(MathUtil.fromFixed(posX), MathUtil.fromFixed(posY), 0, 0);
		}
		updateView();
		recordTrail(Game.selectedUnit);
	}
	
	private void recordTrail(Actor unit) {
		Frame frame = unit.sprite.sheet;
		if(unit.sprite.animation == -1) return;
		if(unit.sprite.frameIndex == -1) return;
		int cellId = frame.frameId(unit.sprite.animation, unit.sprite.frameIndex);
		int[] dir = frame.anchorOf(cellId);
		// Trail and marker work happens only when the animation cell changes; expiry below runs on
		// every call.
		if(resetCount != cellId) {
			if((dir != null) && (frame == Game.frames[18]) &&
					((Game.terrainAt(0, MathUtil.fromFixed(unit.posX), MathUtil.fromFixed(unit.posY)) == 2) ||
							(Game.terrainAt(0, MathUtil.fromFixed(unit.posX), MathUtil.fromFixed(unit.posY)) == 3) ||
							Game.trackAlways)) {
				if(Game.terrainAt(0, MathUtil.fromFixed(unit.posX), MathUtil.fromFixed(unit.posY)) == 2) {
					// Each entry's time stamp is nudged forward by one before a new entry is
					// written; a zero stamp means the slot is empty and is left alone.
					for(int k = 0; k < 24; k += 4)
						if(keyBits[k + 2] != 0L) keyBits[k + 2] += 1L;
					// pauseTicks is the write position and always lands on a multiple of four;
					// after the sixth entry it reaches 24 and wraps to 0, so the oldest entry is
					// overwritten.
					keyBits[(pauseTicks++)] = MathUtil.fromFixed(unit.posX + MathUtil.toFixed(dir[0]));
					keyBits[(pauseTicks++)] = MathUtil.fromFixed(unit.posY + MathUtil.toFixed(dir[1]));
					keyBits[(pauseTicks++)] = System.currentTimeMillis();
					if((unit.state[1] != 1) && (unit.state[1] != 3)) keyBits[(pauseTicks++)] = 0L;
					else keyBits[(pauseTicks++)] = 4L;
					if(pauseTicks >= 23) pauseTicks = 0;
				}
				if((unit == Game.selectedUnit) &&
						((Game.terrainAt(0, MathUtil.fromFixed(unit.posX), MathUtil.fromFixed(unit.posY)) == 3) || Game.trackAlways)) {
					Game.markerPos[0] = MathUtil.fromFixed(unit.posX + MathUtil.toFixed(dir[0]));
					Game.markerPos[1] = MathUtil.fromFixed(unit.posY + MathUtil.toFixed(dir[1]));
				}
			}
			resetCount = cellId;
		}
		// Entries older than 7000 ms are emptied.
		for(int k = 0; k < 24; k += 4)
			if(System.currentTimeMillis() - keyBits[k + 2] >= 7000L)
				keyBits[k + 2] = 0L;
	}
	
	public static void drawAllEffects() {
		Actor unit = firstActor;
		for(; unit != null; unit = unit.nextActor) {
			// Only actors whose state[0] is 1 or 4 are drawn, except those with state[6] of 2,
			// 0x2a or 0x2b.
			if(((unit.state[0] != 4) && (unit.state[0] != 1)) ||
					(unit.state[6] == 0x2b) || (unit.state[6] == 0x2a) ||
					(unit.state[6] == 2))
				continue;
			// Zero in markerPos means no marker, so a marker whose x or y is exactly 0 is never
			// drawn.
			if((unit == Game.selectedUnit) && (Game.markerPos[0] != 0) && (Game.markerPos[1] != 0) && !Game.isBusy()) {
				Game.frames[0x3d].selectPalette(0);
				if(unit.state[1] == 2) Game.marker.setAnimation(10, 1);
				else
					if(unit.state[1] == 0) Game.marker.setAnimation(9, 1);
					else Game.marker.setAnimation(11, 1);
				Game.marker.setPosition(Game.markerPos[0] - TileMap.cameraX(0), Game.markerPos[1] - TileMap.cameraY(0));
				Game.marker.update();
				Game.marker.draw(MathUtil.overlay);
				// The marker plays once and is then cleared.
				if(Game.marker.isFinished()) {
					Game.markerPos[0] = 0;
					Game.markerPos[1] = 0;
				}
			}
			for(int k = 0; k < 24; k += 4) {
				if(unit.keyBits[k + 2] == 0L) continue;
				long elapsed = System.currentTimeMillis() - unit.keyBits[k + 2];
				// The frame steps with age: up to 1400 ms gives frame 0 or 4, 1750 gives 1 or 5,
				// 2333 gives 2 or 6, and 3500 gives 3 or 7. Past 3500 ms the last frame stays
				// until recordTrail clears the stamp at 7000 ms.
				if(elapsed <= 1400L) {
					if(unit.keyBits[k + 3] >= 4L) unit.keyBits[k + 3] = 4L;
					else
						unit.keyBits[k + 3] = 0L;
				} else
					if(elapsed <= 1750L) {
						if(unit.keyBits[k + 3] >= 4L) unit.keyBits[k + 3] = 5L;
						else
							unit.keyBits[k + 3] = 1L;
					} else
						if(elapsed <= 2333L) {
							if(unit.keyBits[k + 3] >= 4L) unit.keyBits[k + 3] = 6L;
							else
								unit.keyBits[k + 3] = 2L;
						} else
							if(elapsed <= 3500L) {
								if(unit.keyBits[k + 3] >= 4L) unit.keyBits[k + 3] = 7L;
								else
									unit.keyBits[k + 3] = 3L;
							}
				if((unit.keyBits[k + 1] - TileMap.cameraY(0)) <= 0L) continue;
				if((unit.keyBits[k + 1] - TileMap.cameraY(0)) >= Game.viewHeight) continue;
				if((unit.keyBits[k] - TileMap.cameraX(0)) <= 0L) continue;
				if((unit.keyBits[k] - TileMap.cameraX(0)) >= Game.viewWidth) continue;
				if((Game.tileFlags(0, TileMap.tileIndex(0, (int) unit.keyBits[k],
						(int) unit.keyBits[k + 1])) & 0x40) != 0) continue;
				Game.frames[0x46].drawFrame(MathUtil.graphics,
						(int) unit.keyBits[k + 3],
						(int) unit.keyBits[k] - TileMap.cameraX(0),
						(int) unit.keyBits[k + 1] - TileMap.cameraY(0), 0);
			}
		}
	}
	
	private void handleAttackInput() {
		// A state[3] of 0 or 8 and above leaves this mode at once.
		if((state[3] == 0) || (state[3] >= 8)) {
			setState(0);
			return;
		}
		if(MathUtil.isKeyReleased(11) || MathUtil.isKeyReleased(5)) flags &= -25;
		if(MathUtil.isKeyDown(11) || MathUtil.isKeyDown(5)) {
			target2 = pickTarget(this, false);
			if(target2 != null) target2.resetAlphaTimer();
			if((target2 != null) && ((state[3] == 3) || (state[3] == 5))) {
				focusUnit = pickTarget(this, true);
				if(focusUnit != null) focusUnit.resetAlphaTimer();
			}
			if((target2 != null) && (target2.state[0] != 6) && (target2.stats[0] > 0))
				setState(5);
		}
		if(MathUtil.isKeyPressed(6)) {
			target2 = null;
			setState(11);
			return;
		}
		if(MathUtil.isKeyDown(3) || MathUtil.isKeyDown(10) || MathUtil.isKeyDown(4) || MathUtil.isKeyDown(12) ||
				MathUtil.isKeyDown(1) || MathUtil.isKeyDown(8) || MathUtil.isKeyDown(2) || MathUtil.isKeyDown(14))
			setState(0);
		if(!MathUtil.isKeyDown(11) && !MathUtil.isKeyDown(5)) {
			if(attackHoldTicks > 0) {
				// quickAim is forced on only for this pickFrame call, then restored.
				boolean savedFlag = Game.quickAim;
				Game.quickAim = true;
				pickFrame();
				Game.quickAim = savedFlag;
				setAnimFrame(this, animFrame, state[1], animDir);
				attackHoldTicks--;
			} else {
				animDir = -1;
				setAnimFrame(this, 0, state[1], animDir);
			}
			Game.dragY = 0;
			Game.dragX = 0;
			if(aimDirection != -1) {
				computeMoveTarget(aimDirection);
				centerCamera();
			}
			return;
		}
		// Holding the key keeps this at 30, so after release the aim pose plays on for up to 30
		// more calls.
		attackHoldTicks = 30;
		if(aimDirection != -1) {
			pickFrame();
			updateBehavior();
			animFrame = 35;
			int angle = state[1] * 4;
			if(state[1] >= 4) angle = state[1];
			// angle is the facing as a 16-step code: state[1]*4, or the raw value once it is 4 or
			// more. An equal aim keeps frame 35. An aim 1..2 steps above gives 67, and any other
			// gap gives 0x33. For example, facing 0 with aimDirection 2 gives 67, and with
			// aimDirection 4 gives 0x33.
			if((aimDirection - angle) > 2) animFrame = 0x33;
			else
				if(aimDirection > angle) animFrame = 67;
				else
					if(aimDirection != angle) animFrame = 0x33;
			// Each state[3] value shifts the frame by two. For example, state[3] = 3 adds 4.
			animFrame += (state[3] - 1) * 2;
			if((this == Game.selectedUnit) &&
					(Game.quickAim || (idleTicks < (Game.weaponStat(state[3], 4) / 2)) &&
							(state[3] != 4) && (state[3] != 5) && (state[3] != 3) || (actionMode == 8)))
				animFrame--;
			setAnimFrame(this, animFrame, state[1], animDir);
			computeMoveTarget(aimDirection);
		} else {
			pickFrame();
			updateBehavior();
			int angle = state[1];
			if(state[1] < 4) angle *= 4;
			computeMoveTarget(angle);
		}
		centerCamera();
	}
	
	private void computeMoveTarget(int code) {
		int screenX = MathUtil.fromFixed(posX);
		int screenY = MathUtil.fromFixed(posY);
		int dirX = 0;
		int dirY = 0;
		int halfW = MathUtil.screenWidth() / 3;
		int halfH = MathUtil.screenHeight() / 4;
		Game.cursorOnTarget = false;
		if(target2 == null) {
			// Codes are even values 0..14, in steps of 45 degrees counterclockwise from right. An
			// odd code acts like the even code below it, and a code of 16 or more leaves the
			// cursor on the actor.
			switch (code / 2) {
				case 0:
					screenX += halfW;
					dirX = 1;
					break;
				case 1:
					screenX += halfW;
					screenY -= halfH;
					dirX = 1;
					dirY = -1;
					break;
				case 2:
					screenY -= halfW;
					dirY = -1;
					break;
				case 3:
					screenX -= halfW;
					screenY -= halfH;
					dirX = -1;
					dirY = -1;
					break;
				case 4:
					screenX -= halfW;
					dirX = -1;
					break;
				case 5:
					screenX -= halfW;
					screenY += halfH;
					dirX = -1;
					dirY = 1;
					break;
				case 6:
					screenY += halfH;
					dirY = 1;
					break;
				case 7:
					screenX += halfW;
					screenY += halfH;
					dirX = 1;
					dirY = 1;
					break;
			}
		} else {
			int deltaX = target2.posX - posX;
			int deltaY = target2.posY - posY;
			// For an off-screen target, the cursor rests on the actor and cursorOnTarget is set
			// instead.
			if(!Game.isOnScreen(target2)) {
				Game.cursorOnTarget = true;
				Game.moveCursor(MathUtil.fromFixed(posX), MathUtil.fromFixed(posY), 0, 0);
				return;
			}
			int pad = 0;
			int distance = getDirectionTo(target2.posX, target2.posY);
			// The offset is the pixel distance scaled by 2*halfW/width and capped at a third of
			// the screen. For example, on a 240-wide screen halfW is 80, so dx = 60 gives 40, and
			// dx = 150 gives 100, which is capped to 80.
			int offX = MathUtil.screenWidth() / 3 <
					MathUtil.abs(2 * MathUtil.fromFixed(deltaX) * halfW / MathUtil.screenWidth()) ?
					MathUtil.screenWidth() / 3 : MathUtil.abs(2 * MathUtil.fromFixed(deltaX) * halfW /
							MathUtil.screenWidth());
			int offY = MathUtil.screenHeight() / 4 <
					MathUtil.abs(2 * MathUtil.fromFixed(deltaY) * halfH / MathUtil.screenHeight()) ?
					MathUtil.screenHeight() / 4 : MathUtil.abs(2 * MathUtil.fromFixed(deltaY) * halfH /
							MathUtil.screenHeight());
			// getDirectionTo gives a direction code, not a distance. Values 3..6 are treated as
			// up, 7..10 as left, 11..14 as down, and anything else as right.
			int band;
			if((distance <= 6) && (distance > 2)) band = 1;
			else
				if((distance <= 10) && (distance > 6)) band = 2;
				else
					if((distance <= 14) && (distance > 10)) band = 3;
					else band = 0;
			switch (band) {
				case 0:
					// Inside a band, the move is straight if the minor axis is under a quarter of
					// the major one; otherwise it is diagonal by sign. The ratio holds in fixed
					// point because both deltas share the same scale.
					if(MathUtil.abs(deltaY) < MathUtil.abs(deltaX >> 2)) {
						screenX += offX;
						dirX = 1;
						aimDirection = 0;
					} else
						if(deltaY < 0) {
							screenX += offX;
							screenY -= offY;
							dirX = 1;
							dirY = -1;
							aimDirection = 2;
						} else {
							screenX += offX;
							screenY += offY;
							dirX = 1;
							dirY = 1;
							aimDirection = 14;
						}
					break;
				case 1:
					if(MathUtil.abs(deltaX) < MathUtil.abs(deltaY >> 2)) {
						screenY -= offY;
						dirY = -1;
						aimDirection = 4;
					} else
						if(deltaX > 0) {
							screenX += offX;
							screenY -= offY;
							dirX = 1;
							dirY = -1;
							aimDirection = 2;
						} else {
							screenX -= offX;
							screenY -= offY;
							dirX = -1;
							dirY = -1;
							aimDirection = 6;
						}
					break;
				case 2:
					if(MathUtil.abs(deltaY) < MathUtil.abs(deltaX >> 2)) {
						screenX -= offX;
						dirX = -1;
						aimDirection = 8;
					} else
						if(deltaY < 0) {
							screenX -= offX;
							screenY -= offY;
							dirX = -1;
							dirY = -1;
							aimDirection = 6;
						} else {
							screenX -= offX;
							screenY += offY;
							dirX = -1;
							dirY = 1;
							aimDirection = 10;
						}
					break;
				case 3:
					if(MathUtil.abs(deltaX) < MathUtil.abs(deltaY >> 2)) {
						screenY += offY;
						dirY = 1;
						aimDirection = 12;
					} else
						if(deltaX > 0) {
							screenX += offX;
							screenY += offY;
							dirX = 1;
							dirY = 1;
							aimDirection = 14;
						} else {
							screenX -= offX;
							screenY += offY;
							dirX = -1;
							dirY = 1;
							aimDirection = 10;
						}
					break;
			}
		}
		Game.moveCursor(screenX, screenY, dirX, dirY);
		Game.updateCursor();
	}
	
}
