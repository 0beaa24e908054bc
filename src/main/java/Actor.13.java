final class Actor {

	public static final int[] defaultStats = { 34, 96, 0, 0, 3 };
	public int speed = 0;
	int offsetX = 0;
	int offsetY = 0;
	/** Action flags. */
	int flags = 0;

	/** Per-instance state bytes used by the Actor state machine. */
	final byte state[] = new byte[19];

	/** Stats: [0] = hit points, [7] = speed. */
	final short stats[] = new short[10];

	int heading = 0;

	public Actor target;

	static int[] cellIndex = new int[9];

	/** Next actor in the linked list. */
	Actor nextActor;

	Actor nextNode;

	public int deathTimer = 0;

	/** Head of the actor linked list. */
	static Actor firstActor;

	static Actor current = null;

	public int posX;
	public int posY;
	public int layer;
	public int kind;
	public int animFrame3;

	/** Sprite drawn for this actor. */
	public Sprite sprite;

	public Actor target2;

	public int[] cornerX;

	public int actionPhase;

	public int blockedCount;

	public int clampX;

	public int score;
	public int ammo;
	public int cooldown3;
	/** Stepping table indexed by facing direction. */
	public static short stepTable[];

	public int homeX;
	public int homeY;

	static int[] fillCounts = new int[3];
	public int bodyFlags;

	public static Actor focusUnit = null;

	public static Actor cursor = null;

	static int[] armorCounts = new int[3];

	public static boolean cursorBlocked = false;

	public static boolean attackLocked = false;

	static Actor playerUnit = null;

	static int cachedY;

	boolean attacking = false;

	boolean active2;

	public boolean isSmall = false;

	public int baseHeight = -1;

	int idleTimer;

	public boolean canAttack = false;

	public int attackMode = 0;

	int idleTicks = 0;

	/**
	 * Direction/offset table (16 entries: 4 directions x 4 values).
	 */
	static final int chaseOffsets[] = { 00, -1, 1, 2, 00, 1, -1, 2, 1, -1, 00, 2, -1, 1,
			00, 2 };
	public int experience;
	int attackRange;

	/** Layer restored when a move finishes. */
	int baseElevation;
	int dashTicks;
	int dashCooldown;
	public int anchorY;
	public boolean isAggro;
	public int aimAngle;
	public static boolean bridgeFound;

	/** Tile-centre X the current move starts from. */
	int homeX2;

	/** Tile-centre Y the current move starts from. */
	int baseY;
	int moveSpeed;
	int itemCount;
	int homeTimer;
	int deathFrame;
	int gemCount;
	int offsetPhase;
	int progress;
	int coinCount;
	static int stance;
	static short[] collisionTable;
	static int levelRows;

	static boolean needsRedraw;

	public static int actionMode = 0;
	public int animFrame;
	public int animDir;
	public int axis;
	public int baseY2;
	public static int activeSlot = -1;
	static boolean autoMode = false;
	int blockTimer;
	int bounceTimer;
	int chargeTimer;
	int speedDivisor;

	static int accel;

	static int ammoBank;

	public boolean marked = false;
	public static int pendingIndex;
	static int[] slotCounts = new int[4];
	public static int[][] pathTable;
	public static byte[] byteBuffer;

	/**
	 * Starts a tile-stepped move from the centre of the current 16-pixel tile. A pixel X of 37
	 * gives tile 2, so homeX2 is 40; a step of x = 2 tiles puts the destination 32 pixels further
	 * on.
	 */
	private void setupMoveTo(int x, int y, int speed) {
		int xx = Engine.toInt(posX) / 16;
		int yy = Engine.toInt(posY) / 16;
		homeX2 = xx * 16 + 8;
		baseY = yy * 16 + 8;
		deathFrame = x * 16;
		gemCount = y * 16;
		offsetPhase = 0;
		if ((x > 0 ? 1 : (x == 0 ? 0 : -1)) == 0) {
			deathFrame = 0;
			coinCount = 96;
		}
		if ((y > 0 ? 1 : (y == 0 ? 0 : -1)) == 0) {
			gemCount = 0;
			coinCount = 128;
		}
		// Half the travel on each axis, passed to Engine.setBox with the full travel, progress and
		// rate.
		moveSpeed = deathFrame / 2;
		itemCount = gemCount / 2;
		// The duration term is halved when y is 0. A speed of 6 gives 48, or 24 for a purely
		// horizontal move.
		homeTimer = ((speed / 2) * 16);
		if ((y > 0 ? 1 : (y == 0 ? 0 : -1)) == 0) {
			homeTimer /= 2;
		} else {
			if ((y > 0 ? 1 : (y == 0 ? 0 : -1)) > 0) {
				coinCount = 128;
			}
		}
		resetState();
	}

	private void resetState() {
		progress = 0;
		experience = 0;
		animFrame = 4;
		animDir = 1;
		setState(3);
	}

	private void setDamageLevel(int to) {
		// The result is the number of levels above 5. to = 8 gives 3.
		experience = to - 6 + 1;
	}

	private void updateMove() {
		Engine.setBox(0, 0, 0, moveSpeed, itemCount, homeTimer, deathFrame, gemCount,
				offsetPhase, Engine.toInt(progress));
		posX = Engine.toFixed(homeX2 + Engine.boxX);
		posY = Engine.toFixed(baseY + Engine.boxY - Engine.boxZ);
		if (bridgeFound) {
			// progress runs from 0 to toFixed(256). When bridgeFound is set, the rate is halved on
			// the frame where this step would reach or pass the end.
			if (progress < Engine.toFixed(256)
					&& progress + coinCount * Engine.frameDelta >= Engine.toFixed(256)) {
				coinCount /= 2;
			}
		}
		Game.placeSprite(Engine.toInt(posX), Engine.toInt(posY), 0, 0);
		if (progress <= Engine.toFixed(256)) {
			progress += coinCount * Engine.frameDelta;
			// A zero rate would leave progress stuck, so the move ends at once.
			if (coinCount == 0) {
				progress = Engine.toFixed(256);
			}
			if (progress >= Engine.toFixed(256)) {
				// Move finished: snap to the destination
				progress = Engine.toFixed(256);
				posX = Engine.toFixed(homeX2 + deathFrame);
				posY = Engine.toFixed(baseY + gemCount);
				layer = baseElevation;
				if (getAnimFrame(this) == 3) {
					isAggro = false;
					if (activeSlot == 2 || activeSlot == 3) {
						activeSlot = 0;
					}
					setState(activeSlot);
					return;
				} else {
					if (getAnimFrame(this) == 5) {
						if (sprite.isFinished()) {
							isAggro = false;
							if (activeSlot == 2
									|| activeSlot == 3) {
								activeSlot = 0;
							}
							setState(activeSlot);
						}
						return;
					} else {
						// A move that ends with experience above zero is a fall. It costs 15 hit
						// points per level: experience 3 removes 45.
						if (experience <= 0) {
							setAnimFrame(this, 5, state[1], 1);
							return;
						} else {
							flags |= 1024;
							setAnimFrame(this, 29, state[1], 1);
							stats[0] -= experience * 15;
							Game.shakeScreen(250);
							layer = baseElevation;
							if (stats[0] <= 0) {
								stats[0] = 0;
								if (state[0] != 1) {
									die();
								} else {
									setAnimFrame(this, 29, state[1], -1);
									actOn(7, this);
									Game.playSound(2);
								}
							}
							// The negative idle count sets how long the stunned frame 28 is held.
							// updateAi2 releases it only once idleTicks reaches 500, so experience
							// 2 waits 1500 ticks longer than experience 0.
							idleTicks = -500 * experience;
							isAggro = false;
							if (this == Game.player) {
								if (activeSlot == 2
										|| activeSlot == 3) {
									activeSlot = 0;
								}
								setState(activeSlot);
							}
						}
					}
				}
			}
		}
	}

	private void computeDirection(Actor other, boolean offsetOnly) {
		int dx = this.posX - other.posX;
		int dy = this.posY - other.posY;
		// Pushes each difference 16 pixels further away from the other actor, so two actors at the
		// same point still get a direction.
		int ex = dx + Engine.toFixed(16 * (dx < 0 ? -1 : 1));
		int ey = dy + Engine.toFixed(16 * (dy < 0 ? -1 : 1));
		// The Manhattan distance plus 1 never reaches zero, so the divisions below cannot divide
		// by zero.
		int dist = Engine.toInt(Engine.abs(ey) + Engine.abs(ex)) + 1;
		this.offsetX = 32 * (ex / dist);
		this.offsetY = 32 * (ey / dist);
		if (offsetOnly)
			return;
		this.offsetX += Engine.abs(other.offsetY)
				* (Engine.toInt(ex) + (ex < 0 ? -1 : 1)) / (2 * dist);
		this.offsetY += Engine.abs(other.offsetX)
				* (Engine.toInt(ey) + (ey < 0 ? -1 : 1)) / (2 * dist);
		// Facing index after the wrap below: pushed down gives 12, up gives 4, right gives 0 and
		// left gives 8.
		state[1] = 0;
		if (offsetY > 0) {
			state[1] = -4;
		} else if (offsetY < 0) {
			state[1] = 4;
		} else if (offsetX > 0) {
			state[1] /= 2;
		} else if (offsetX < 0) {
			state[1] = (byte) (8 - state[1] / 2);
		}
		if (state[1] < 0) {
			state[1] += 16;
		}
		// The other actor keeps 80% of its push per call: an offset of 100 becomes 80.
		other.offsetX = other.offsetX * 8 / 10;
		other.offsetY = other.offsetY * 8 / 10;
	}

	private boolean tryMoveTo(Actor target, boolean alt) {
		if (Game.paused)
			return false;
		// An actor in state 1 cannot attach to a target that is still moving. stance 2 records
		// that refusal.
		if (state[0] == 1) {
			if (target.speed > 0) {
				stance = 2;
				return false;
			}
		}
		stance = 0;
		// Attaching to the player places the ghost probe beside playerUnit first. The player is
		// released only if that spot is free.
		if (target == Game.player) {
			if (state[0] == 1) {
				if (Game.ghostUnit == null)
					return true;
				Game.ghostUnit.homeX = playerUnit.posX;
				Game.ghostUnit.homeY = playerUnit.posY;
				Game.ghostUnit.baseHeight = playerUnit.baseHeight;
				Game.ghostUnit.layer = playerUnit.layer;
				Game.ghostUnit.bodyFlags = playerUnit.bodyFlags;
				Frame f = playerUnit.sprite.frame;
				int idx = f.frameIndex(playerUnit.sprite.index, 0);
				int[] rect;
				if ((rect = f.getRect(idx)) == null)
					return false;
				short spr = f.offsets[playerUnit.sprite.index];
				int width = f.widthOf(spr);
				int height = f.heightOf(spr);
				// Rect holds two anchor points, (0,1) and (2,3), relative to the frame. Adding the
				// frame size moves them into sprite space.
				rect[0] += width;
				rect[1] += height;
				rect[2] += width;
				rect[3] += height;
				// Mirrored frame: swap the side
				if ((f.flagTable[spr] & 1) == 1) {
					rect[0] = -rect[0];
					rect[2] = -rect[2];
					alt = !alt;
				}
				if (!alt) {
					Game.ghostUnit.posX = playerUnit.posX + Engine.toFixed(rect[0]);
					Game.ghostUnit.posY = playerUnit.posY + Engine.toFixed(rect[1]);
				} else {
					Game.ghostUnit.posX = playerUnit.posX + Engine.toFixed(rect[2]);
					Game.ghostUnit.posY = playerUnit.posY + Engine.toFixed(rect[3]);
				}
				actionMode = 0;
				computeBounds(Game.ghostUnit);
				Game.ghostUnit.layer = Game.player.layer;
				Actor blocker = findTarget(Game.ghostUnit, firstActor, true, true);
				// One side counts as blocked if the map rejects it or another actor that is not
				// the player stands there. If both sides are blocked, the actor stays in mode 6
				// and the attach fails.
				if (tryMove(Game.ghostUnit, true)
						|| (blocker != null && blocker != Game.player)) {
					// Try the other side
					if (alt) {
						Game.ghostUnit.posX = playerUnit.posX + Engine.toFixed(rect[0]);
						Game.ghostUnit.posY = playerUnit.posY + Engine.toFixed(rect[1]);
					} else {
						Game.ghostUnit.posX = playerUnit.posX + Engine.toFixed(rect[2]);
						Game.ghostUnit.posY = playerUnit.posY + Engine.toFixed(rect[3]);
					}
					computeBounds(Game.ghostUnit);
					blocker = findTarget(Game.ghostUnit, firstActor, true, true);
					if (tryMove(Game.ghostUnit, true)
							|| (blocker != null && blocker != Game.player)) {
						actionMode = 6;
						return false;
					}
				}
				actionMode = 6;
				Game.ghostUnit.setState(0);
				Game.player.layer = playerUnit.layer;
				Game.player.sprite.setPosition(
						Engine.toInt(Game.player.posX) - TileMap.scrollX(0),
						Engine.toInt(Game.player.posY) - TileMap.scrollY(0));
				if (Game.menuState >= 0) {
					Actor other = firstActor;
					while (other != null) {
						if (other.state[6] == 2
								&& other.target == playerUnit
								&& (other.flags & 4096) == 4096) {
							other.tryMoveTo(playerUnit, false);
							other.setAction((byte) 3, Game.player);
						}
						other = other.nextActor;
					}
				}
				// Clears bits 21 and 22 (0x600000) of the released unit, then zeroes its motion
				// before the unit is dropped.
				playerUnit.flags &= ~6291456;
				playerUnit.offsetY = playerUnit.offsetX = playerUnit.speed = 0;
				playerUnit.updateVelocity();
				playerUnit = null;
				Game.ghostUnit = null;
				target2 = null;
				Game.stageDone = true;
				Game.deathTimer = 500;
				Game.aimX2 = -1;
				Game.refreshView();
				return true;
			}
		}
		Frame f = target.sprite.frame;
		int idx = f.frameIndex(target.sprite.index, target.sprite.sub);
		int[] rect;
		if ((rect = f.getRect(idx)) == null)
			return false;
		short spr = f.offsets[target.sprite.index];
		int width = f.widthOf(spr);
		int height = f.heightOf(spr);
		rect[0] += width;
		rect[1] += height;
		rect[2] += width;
		rect[3] += height;
		if ((f.flagTable[spr] & 1) == 1) {
			rect[0] = -rect[0];
			rect[2] = -rect[2];
			alt = !alt;
		}
		if (!alt) {
			posX = target.posX + Engine.toFixed(rect[0]);
			posY = target.posY + Engine.toFixed(rect[1]);
		} else {
			posX = target.posX + Engine.toFixed(rect[2]);
			posY = target.posY + Engine.toFixed(rect[3]);
		}
		int tile;
		int tileFlags = Game.tileFlags(0,
				TileMap.tileAt(0, Engine.toInt(posX), Engine.toInt(posY)));
		// Bits 5 to 7 are masked off to leave the tile height. Bit 6 makes the tile count as the
		// target's own layer.
		tile = tileFlags & ~0xe0;
		if ((tileFlags & 64) != 0) {
			tile = target.layer;
		}
		// The chosen side is higher than the target, so the other anchor is tried. The attach
		// fails if both are higher.
		if (tile > target.layer) {
			if (alt) {
				posX = target.posX + Engine.toFixed(rect[0]);
				posY = target.posY + Engine.toFixed(rect[1]);
			} else {
				posX = target.posX + Engine.toFixed(rect[2]);
				posY = target.posY + Engine.toFixed(rect[3]);
			}
			int otherFlags = Game.tileFlags(0,
					TileMap.tileAt(0, Engine.toInt(posX), Engine.toInt(posY)));
			tile = otherFlags & ~0xe0;
			if ((otherFlags & 64) != 0) {
				tile = target.layer;
			}
			if (tile > target.layer) {
				return false;
			}
		}
		sprite.setPosition(Engine.toInt(posX), Engine.toInt(posY));
		layer = target.layer;
		target2 = null;
		speed = stats[7];
		return true;
	}

	private void startAttack() {
		Actor follower = null;
		Actor other = firstActor;
		while (other != null) {
			// Followers that are attached to this actor are reattached and given their stored
			// action. A new actor is spawned only when there are none.
			if (other.state[6] == 2 && other.target == this) {
				other.tryMoveTo(this, false);
				follower = other;
				other.setAction(other.state[7], Game.player);
			}
			other = other.nextActor;
		}
		if (follower == null) {
			Actor actor;
			if ((flags & 32) != 0) {
				actor = Game.spawnActor(posX, posY, true, -1);
				actor.setAction((byte) 9, Game.player);
			} else {
				actor = Game.spawnActorFlagged(posX, posY,
						(flags & 32) != 0, true, -1);
				actor.setAction((byte) 7, Game.player);
			}

			actor.canAttack = true;
			Game.accel++;
			actor.tryMoveTo(this, false);
			actor.speed = 0;
			actor.updateVelocity();
			actor.layer = this.layer;
		}
		state[0] = 2;
		// The ammo bank never drops below zero.
		--Game.ammoBank;
		if (Game.ammoBank < 0) {
			Game.ammoBank = 0;
		}
	}

	private void handleEvent(int event, Actor caller) {
		// The low byte is the event type. For type 9 the next byte is the damage amount.
		switch (event & 255) {
		default:
			break;
		case 7:
			if ((flags & 2048) != 0 && Game.menuItem != 3) {
				if (Game.menuState != -1 && Game.menuItem == 9)
					Game.trigger();
				Game.notifyEvent(this, event);
			}
			reset();
			break;
		case 9:
			if (Game.frozen)
				break;
			takeDamage2(event >> 8 & 255);
			break;
		case 6:
			takeDamage2(Engine.toInt(728 * event) >> 8 & 255);
			attackMode = 2;
			if ((Game.menuState != -1 && Game.menuItem == 13)
					&& !Game.inMenu && caller == Game.player && this == Game.selectedUnit) {
				Game.trigger();
			}
			// Only an actor in state 3 with no follower role, no 2048 flag and no script starts an
			// attack when hit.
			if (state[0] == 3 && state[6] == 0
					&& (flags & 2048) == 0 && state[2] == -1) {
				startAttack();
				break;
			}
			if ((flags & 2048) != 0) {
				Game.notifyEvent(this, event);
				break;
			}
			break;
		}
	}

	/**
	 * Approximates the angle of the vector (x, y), scaled to the fixed-point
	 * full circle.
	 */
	private static int computeAngle(int x, int y) {
		// Adding 1 keeps both denominators above zero, even for the vector (0, 0).
		int dist = Engine.abs(y) + 1;
		int angle;
		if (x >= 0) {
			angle = 201 - 201 * (x - dist) / (x + dist);
		} else {
			angle = 603 - 201 * (x + dist) / (dist - x);
		}

		// A negative y mirrors the angle. The mask then wraps negative results into the range
		// below toFixed(256), which holds only while toFixed(256) is a power of two.
		if (y < 0) {
			angle = -angle;
		}

		return angle * Engine.toFixed(128) / 804 & Engine.toFixed(256) - 1;
	}

	/**
	 * Draws a small black marker at each point of the collision table.
	 */
	private static void drawMarkers() {
		// The table stores x,y pairs, so n advances twice per marker. A count of 96 draws 48
		// markers.
		int count = needsRedraw ? 96 : levelRows;
		for (int n = 0; n < count; ++n) {
			short x = collisionTable[n];
			short y = collisionTable[++n];
			Engine.canvas.setColor(0);
			Engine.canvas.fillRect(x - 2 - TileMap.scrollX(0),
					y - 2 - TileMap.scrollY(0), 4, 4);
		}
	}

	/**
	 * Collapses variants onto a shared type: 2 and 3 become 1, 5 becomes 4, and everything else is
	 * unchanged. It is used to index Game.actionCooldowns.
	 */
	public static int toBaseType(int b) {
		if (b == 2 || b == 3) {
			b = 1;
		}
		if (b == 5) {
			b = 4;
		}
		return b;
	}

	private void updateAi2() {
		// While loading or saving, the actor is only placed and does not think.
		if (!Game.loading && !Game.saving) {
			// The 1024 flag is set by a damaging fall. Such actors skip input and wait out the
			// stunned frame below.
			if ((flags & 1024) != 1024 && !isSmall
					&& (getAnimFrame(this) != 28 || actionMode == 3)) {
				if (getAnimFrame(this) == 5) {
					if (sprite.isFinished()) {
						isAggro = false;
						if (activeSlot == 2
								|| activeSlot == 3) {
							activeSlot = 0;
						}
						setState(activeSlot);
						findPathSegment();
					}
					Game.placeSprite(Engine.toInt(posX), Engine.toInt(posY), 0, 0);
					Game.drawWorld();
					sprite.setPosition(
							Engine.toInt(posX) - TileMap.scrollX(0),
							Engine.toInt(posY) - TileMap.scrollY(0));
					return;
				}
				if (actionMode != 5) {
					baseY2 = -1;
					cursorBlocked = false;
					attackLocked = false;
				}
				if (Game.scripted) {
					if (actionMode != 0
							&& actionMode != 6) {
						setState(0);
						setAnimFrame(this, 0, state[1], -1);
					}
					if (state[2] >= 0) {
						// state[16] is the cursor into this actor's script row. Each entry's first
						// value is the opcode and the next is its argument.
						if (state[16] >= 0
								&& state[16] < Game.scriptTable[state[2]].length) {
							if (Game.scriptTable[state[2]][state[16]
									+ 0] == 5) {
								// stepTable has 8 shorts per facing, and the first two are the X
								// and Y step.
								offsetX = stepTable[state[1]
										* 4 * 2]
										* (speed / Game.speedDivisor);
								offsetY = stepTable[state[1]
										* 4 * 2 + 1]
										* (speed / Game.speedDivisor);
								setAnimFrame(this, 167, state[1], -1);
							}
							if (Game.scriptTable[state[2]][state[16]
									+ 0] == 3
									|| Game.scriptTable[state[2]][state[16]
											+ 0] == 4) {
								setAnimFrame(this, 166, state[1], -1);
							}
							if (Game.scriptTable[state[2]][state[16]
									+ 0] == 2) {
								// Opcode 2 sets the facing to the argument divided by 4.
								state[1] = (byte) (Game.scriptTable[state[2]][state[16]
										+ 1] / 4);
								setAnimFrame(this, 0, state[1], -1);
								advanceFrame();
							}
						}
						actOnScript();
					} else {
						setAnimFrame(this, 0, state[1], -1);
					}
					sprite.setPosition(
							Engine.toInt(posX) - TileMap.scrollX(0),
							Engine.toInt(posY) - TileMap.scrollY(0));
					return;
				}
				pickFrame();
				if (Game.pendingAction == -1 && !Game.inputLocked
						&& (Game.menuState < 0 || Game.menuItem != 20 && Game.menuItem != 74)) {
					if (actionMode != 6 && Game.player != this) {
						setState(0);
						Game.player = this;
					}
					// Keys 17 or 19 held outside mode 3 and the listed menu items cycle the slot
					// instead of running the mode handler.
					if (!Engine.keyDown(17) && !Engine.keyDown(19) || actionMode == 3
							|| Game.menuState != -1
									&& (Game.menuItem == 27 || Game.menuItem == 58 || Game.menuItem == 37)) {
						if (Game.menuState >= 0
								&& (Game.menuItem == 41 || Game.menuItem == 1)
								&& state[3] >= 3 && state[3] < 8) {
							target2 = pickTarget(this, false);
							if (target2 != null && (state[3] == 3 || state[3] == 5)) {
								focusUnit = pickTarget(this, true);
							}
						}
						state[2] = -1;
						speed = 0;
						if (actionMode == 0) {
							processInput();
							return;
						}
						if (actionMode == 1) {
							onRespawn();
							return;
						}
						if (actionMode == 2) {
							onCaught();
							return;
						}
						if (actionMode == 3) {
							onDeath();
							return;
						}
						if (actionMode == 4) {
							handleAttackInput();
							return;
						}
						if (actionMode == 5) {
							updateMovement2();
							return;
						}
						if (actionMode == 11) {
							updateTargeting();
							return;
						}
						if (actionMode == 6) {
							return;
						}
						if (actionMode == 7) {
							updateAi3();
							centerCamera();
							return;
						}
						// Modes 8 and 9 fall through to aiming at the cursor. Mode 9 holds the
						// standing frame.
						if (actionMode != 8 && actionMode != 9) {
							if (actionMode == 10) {
								if (Game.selectionLocked) {
									if (Game.menuState != -1 && Game.menuItem == 58) {
										Game.updateSelection();
									}
									return;
								}
								Game.updateSelection();
								if (Engine.keyDown(11) || Engine.keyDown(5)) {
									if (Game.menuState != -1 && Game.menuItem == 37) {
										Game.confirmTrigger();
										return;
									}
									Game.slotUses--;
									actOn(4, Game.slotTarget);
									Game.shakeScreen(250);
								}
								if (Game.menuState != -1
										&& (Game.menuItem == 27 || Game.menuItem == 58 || Game.menuItem == 37)) {
									return;
								}
								if (state[3] != 10
										|| Game.actionCooldowns[toBaseType(state[3])] <= 0
										|| Engine.keyDown(6)) {
									if ((Game.menuState < 0 || Game.dialogCount == 0
											|| Game.menuItem != 41 && Game.menuItem != 1 && Game.menuItem != 59
											|| state[3] != Game.dialogCount - 1)
											&& Game.actionCooldowns[toBaseType(state[3])] <= 0) {
										cycleSlot();
									}
									setState(0);
								}
							}
							return;
						}
						prepareFiring();
						if (!isSmall) {
							faceToward(cursor.posX, cursor.posY);
							if (actionMode == 9) {
								setAnimFrame(this, 0, state[1], -1);
							} else {
								pickChaseFrame();
							}
						}
						centerCamera();
						return;
					}
					cycleSlot();
					if (actionMode != 6
							&& actionMode != 5
							&& actionMode != 4) {
						setState(0);
					}
					return;
				}
				centerCamera();
				return;
			}
			if (getAnimFrame(this) == 28
					&& idleTicks >= 500) {
				idleTicks = 0;
				setAnimFrame(this, 0, state[1], -1);
			}
			Game.placeSprite(Engine.toInt(posX), Engine.toInt(posY), 0, 0);
			Game.drawWorld();
			return;
		}

		Game.placeSprite(Engine.toInt(posX), Engine.toInt(posY), 0, 0);
	}
}
