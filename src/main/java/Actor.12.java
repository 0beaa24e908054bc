import javax.microedition.lcdui.Image;

// Game actor: position, movement, combat and simple AI.
final class Actor {

	public static final int[] DEFAULT_VALUES = {34, 96, 0, 0, 3};
	public int speed = 0;
	int offsetX = 0;               // velocity x
	int offsetY = 0;               // velocity y
	int flags = 0;

	// state[1] = facing direction: 0=right 1=down 2=left 3=up
	final byte[] state = new byte[19];

	final short[] stats = new short[10];
	int auxValue = 0;
	public Actor target;           // current target actor
	static int[] rectBuf = new int[4];
	Actor nextActor;               // next actor in the active list
	static Actor firstActor;       // head of the active list
	static Actor current = null;
	public int posX;               // world position x (fixed point)
	public int posY;               // world position y (fixed point)
	public int layer;              // height layer
	public Sprite sprite;
	public Actor target2;          // second target (used in attack logic)
	public int attackCooldown2;
	public int auxCounter;
	public int moveDirX;           // heading x
	public int blockedCount;       // heading y
	int[] auxInts = new int[4];
	byte[] auxBytes = new byte[3];
	/**
	 * The base step lengths are stored in fixed point.
	 */
	public static int baseStepX = Util.toFixed(26);
	public static int baseStepY = Util.toFixed(22);
	public boolean auxFlag = false;
	static Actor playerUnit = null;
	static boolean attackedFlag;
	public int cooldown;
	public int actionTimer;
	public boolean flip;
	public int linkedIndex = -1;
	public boolean canAttack = false;
	public int markerX;
	public int markerY;
	int auxTimer = 0;
	int walkTimer = 0;
	int lastX;
	int lastY;
	public int originX;
	public int originY;
	boolean isMoving = false;
	int attackRange;
	int baseElevation;             // layer reached by the current move, -1 while climbing
	int dashTicks;                 // interpolated position x
	int dashCooldown;              // interpolated position y
	public int anchorX;            // move destination x
	public int anchorY;            // move destination y
	public int aimAngle;
	public static boolean bridgeFound;
	public static boolean onLedge;
	int arcStartX;
	int arcStartY;
	int arcMidX;
	int arcMidY;
	int arcHeight;
	int arcDeltaX;
	int arcDeltaY;
	int arcProgress;
	int moveTime;
	/**
	 * -1 means no drop delay is being counted. checkBlocked resets it to -1 after each drop it
	 * lets through.
	 */
	int blockCounter = -1;
	public static int actionMode = 0;
	public int animFrame;
	public int animDir;
	public int attackKind;
	public int actionState;
	public static int activeSlot = -1;
	public int idleTimer;
	public int distance2;
	int auxState;
	int cooldown2;
	int speedDivisor;
	int actionRange;
	public byte tag;
	public static byte[] statusBytes = new byte[6];
	public int scriptId;
	public static Image[] frames = new Image[3];
	static Sprite sharedSprite;

	// =========================================================================
	// takeTurn — major turn logic
	// =========================================================================
	private void takeTurn(boolean firstPass) {
		if (Game.isPaused || Game.isDialogOpen) {
			return;
		}

		// Make the player engage this actor when it is within sight range
		if (target == Game.player && Actor.actionMode == 0) {
			if (getAnimFrame(Game.player) == 0 && Game.player.state[3] > 0 && Game.player.state[3] != 9 && Game.player.state[3] != 8) {
				distance2 = approxDistanceToUnit(target);
				// Both sides are in fixed point here, while isVisible compares whole pixels.
				if (distance2 <= Util.toFixed(Util.getSightRange())) {
					Game.player.target2 = this;
					Game.player.faceUnit(Game.player.target2);
					Game.player.setState(5);
				}
			}
		}

		// Moving actors skip their attack turn
		if (speed > 0) {
			idleTimer = 0;
			return;
		}

		// The unit's stat 4 sets how long walkTimer must run between attacks.
		if (walkTimer < Game.getUnitStat(state[3], 4)) {
			return;
		}
		walkTimer = 0;
		faceTarget();

		target2 = target;

		pickFrame();
		setAnimFrame(this, animFrame, state[1], -1);

		if (target != null) {
			// Increment idle timer and recompute distance
			idleTimer += Util.frameTime;
			distance2 = approxMagnitude(target.posX - posX, target.posY - posY);

			boolean inSight = hasSightOf(target);

			// This reads as !inSight || (canReach && target is lower) || !checkVisible(), because
			// && binds tighter than ||. Any of the three skips the attack.
			if (!inSight || canReach(target) && target.layer < layer || !checkVisible()) {
				// Player in another region: no action
				if (target == Game.player && Game.isRegionLocked() && Level.regionAt(target.posX, target.posY) != Level.regionAt(posX, posY)) {
					return;
				}
				renderTile(getCurrentValue());
				return;
			} else {
				// Turn the player along the larger axis of the offset
				if (target == Game.player) {
					int dx = target.posX - posX;
					int dy = target.posY - posY;
					// Ties go to the vertical axis. With no offset at all, the facing is left
					// unchanged.
					if (Util.abs(dx) <= Util.abs(dy)) {
						if (dy > 0) { Game.setPlayerFacing(2); }
						if (dy < 0) { Game.setPlayerFacing(3); }
					} else {
						if (dx > 0) { Game.setPlayerFacing(0); }
						if (dx < 0) { Game.setPlayerFacing(1); }
					}
				}

				// Damage amount, never negative
				int dmgRaw = Game.getUnitStat(state[3], 3);
				// Only the low 8 bits of the stat count, so a stored 300 acts as 44. Example: stat
				// 40 with calcMoveRange() of 96 deals 40 - 96/16 = 34.
				int dmg = (dmgRaw & 0xFF) - calcMoveRange() / 16;
				if (dmg < 0) dmg = 0;

				target.damageTaken += dmg;

				Game.onUnitAttack(state[3]);

				speedDivisor++;
				// With action mode 5 and the player in action state 16, a roll of 75 or below
				// cancels the hit.
				if (target == Game.player && Actor.actionMode == 5 && target.actionState == 16) {
					// random chance to cancel the damage
					if (75 >= Util.random(0, 100)) { dmg = 0; }
				}

				// actionRange adds up the damage after the cancel roll. actOn gets the hit as code
				// 6 in the low byte with the damage shifted left by 8: 34 damage sends 6 | 34 << 8
				// = 8710.
				actionRange += dmg;

				// Send combat callback to target
				target.actOn(6 | dmg << 8, this);

				// Player defeated
				if (target == Game.player && target.stats[0] < 1) {
					Game.endGame(0);
				}
			}
		}
	}

	// =========================================================================
	// isVisible / canSeeTarget — visibility + region proximity
	// =========================================================================

	/**
	 * Returns true if this actor is close enough to the player, always visible
	 * (flags bit 11 or scripted), or, for scripted actors in game mode 5, inside the map.
	 */
	private boolean isVisible() {
		if (scriptId != -1 && Game.gameMode == 5) {
			if (posX >= 0 && posY >= 0) {
				if (posX < Util.toFixed(Level.getWidth(0)) && posY < Util.toFixed(Level.getHeight(0))) {
					return true;
				}
			}
			return false;
		}
		// Flag bit 2048 (1<<11) = force visible; scripted actors too
		if ((flags & 2048) != 0 || Game.isScripted(this)) {
			return true;
		}
		// Standard: within the view radius
		int radius = Level.viewWidth;
		// The distance is measured in whole pixels against the view width.
		int dx = Util.fromFixed(posX - Game.player.posX);
		int dy = Util.fromFixed(posY - Game.player.posY);
		if (approxMagnitude(dx, dy) <= radius) {
			return true;
		}
		return false;
	}

	/**
	 * Returns true if this actor is in the player's sight: full sight range in front
	 * of the player, half the view width behind.
	 */
	private boolean canSeeTarget() {
		if (scriptId != -1 && Game.gameMode == 5) {
			if (posX >= 0 && posY >= 0) {
				if (posX < Util.toFixed(Level.getWidth(0)) && posY < Util.toFixed(Level.getHeight(0))) {
					return true;
				}
			}
			return false;
		}
		if ((flags & 2048) != 0 || Game.isScripted(this)) {
			return true;
		}
		if (posX >= 0 && posY >= 0 && posX < Util.toFixed(Level.getWidth(0)) && posY < Util.toFixed(Level.getHeight(0))) {
			int sightRange = Util.getSightRange();
			int quarter = Level.viewWidth / 2;
			int dx = Util.fromFixed(posX - Game.player.posX);
			int dy = Util.fromFixed(posY - Game.player.posY);
			int dist = approxMagnitude(dx, dy);
			// Player's facing direction as a vector
			int rot = Util.toFixed(Util.cos(256 - 16 * Game.player.state[1] * 4)) / Game.trigScale;
			// The facing angle is 256 minus 64 per facing step, so facing 0 uses 256 and facing 1
			// uses 192.
			int rot2 = Util.toFixed(Util.sin(256 - 16 * Game.player.state[1] * 4)) / Game.trigScale;
			int dot = orientAt(Game.player.posX, Game.player.posY, rot, rot2, posX, posY);
			// A negative orientAt result is treated as in front of the player.
			if (dot < 0) {
				// Front — full range
				if (dist <= sightRange) {
					return true;
				}
			} else {
				// Behind — reduced range
				if (dist <= quarter) {
					return true;
				}
			}
		}
		return false;
	}

	// =========================================================================
	// tryAmbush — start action 21 against a nearby player
	// =========================================================================

	/**
	 * Starts action 21 against the player when the player is within 70 and a
	 * random roll succeeds, unless another actor is already in action 22.
	 */
	private boolean tryAmbush() {
		// Skip bosses/pinned/uncollidables
		if (
			(flags & 0x80000000) == 0x80000000 ||
			(flags & 0x20000000) == 0x20000000 ||
			(flags & 0x20000)    == 0x20000
		) {
			return false;
		}

		// Cooldown gate
		if (cooldown > 0) {
			return false;
		}

		// No ambush while any actor is in action 22
		for (Actor other = firstActor; other != null; other = other.nextActor) {
			if (other.state[6] == 22) {
				return false;
			}
		}

		// Player within 70 and a low roll
		if (approxDistanceToPoint(Game.player.posX, Game.player.posY) < Util.toFixed(70) && Util.random(0, 100) < 5) {
			setAction((byte) 21, Game.player);
			speed = 0;
			updateVelocity();
			cooldown = 0;
			return true;
		}

		return false;
	}

	// =========================================================================
	// trySwapWithAlly — swap positions with another friendly
	// =========================================================================

	/**
	 * Looks for a friendly actor (state[0] == 4, same layer, within 80) and on a
	 * random roll puts both into action 22 with each other.
	 */
	private boolean trySwapWithAlly() {
		// Skip if this actor has flag 0x20000
		if ((flags & 0x20000) == 0x20000) {
			return false;
		}

		// An actor already in action 22 blocks a new swap
		boolean busy = false;
		for (Actor other = firstActor; other != null; other = other.nextActor) {
			if (other.state[6] == 22) {
				busy = true;
				break;
			}
		}

		// Look for friendly ally on same layer within 80
		for (Actor a = firstActor; a != null && (flags & 0x20) == 0; a = a.nextActor) {
			// The loop condition tests this actor's own 0x20 flag, so with that bit set no partner
			// is searched at all.
			if ((a.state[0] == 4 || a.state[0] == 3 || playerUnit == a) && a != this && (playerUnit != null || a != Game.player)) {
				// The swap needs a roll of 0..7 and no actor already in action 22.
				if (layer == a.layer && (a.flags & 0x20) != 0x20) {
					// Friendly found — roll swap chance
					if (
						a.state[0] == 4 && a.state[6] == 0 && a.cooldown <= 0 && state[6] == 0 && cooldown <= 0 && approxDistanceToPoint(a.posX, a.posY) < Util.toFixed(80) && a.state[2] < 0 && a.canAttack && Util.random(0, 100) * 2 < 15 && !busy
					) {
						// Put both actors into action 22 with each other
						setAction((byte) 22, a);
						a.setAction((byte) 22, this);
						speed = 0;
						a.speed = 0;
						updateVelocity();
						a.updateVelocity();

						// Reset action cooldowns
						cooldown = 0;
						actionTimer = 0;
						flip = false;
						// The partner gets cooldown -500 and flip true, while this actor gets 0
						// and false.
						a.cooldown = -500;
						a.actionTimer = 0;
						a.flip = true;

						// Nudge positions when very close
						if (approxDistanceToPoint(a.posX, a.posY) < Util.toFixed(16)) {
							// This actor moves 8 pixels along its facing and the partner moves 8
							// the other way.
							switch (state[1]) {
								case 0:
									posX += Util.toFixed(8);
									a.posX -= Util.toFixed(8);
									break;
								case 1:
									posY += Util.toFixed(8);
									a.posY -= Util.toFixed(8);
									break;
								case 2:
									posX -= Util.toFixed(8);
									a.posX += Util.toFixed(8);
									break;
								case 3:
									posY -= Util.toFixed(8);
									a.posY += Util.toFixed(8);
									break;
							}
						}

						a.faceTarget();
						faceTarget();
						setAnimFrame(a, 0, state[1], -1);
						setAnimFrame(this, 0, state[1], -1);

						Game.emote.show(1, 1);
						return true;
					}
				}
			}
		}
		return false;
	}

	// =========================================================================
	// tryAttackNearby — opportunistic attack on any actor within 70
	// =========================================================================

	/**
	 * If any other actor with state[0] == 4 is within 70 and the roll succeeds,
	 * starts action 9 against it.
	 */
	private boolean tryAttackNearby() {
		// Skip bosses/pinned/uncollidables
		if (
			(flags & 0x80000000) == (int)0x80000000 ||
			(flags & 0x20000000) == 0x20000000 ||
			(flags & 0x20000)    == 0x20000
		) {
			return false;
		}

		for (Actor other = firstActor; other != null; other = other.nextActor) {
			if (other.state[0] != 4) { continue; }
			if (other == this)       { continue; }
			if (other == Game.player) { continue; }

			// Both actors with flag bit 5 are skipped
			if ((flags & 0x20) == 0x20 && (other.flags & 0x20) == 0x20) {
				continue;
			}

			// Skip if other has flag 2048
			if ((other.flags & 2048) != 0) {
				continue;
			}

			int roll = Util.random(0, 100);
			// A target already in action 9, or 26 and up, has its roll doubled, so only a base
			// roll of 0 passes.
			if (other.state[6] == 9 || other.state[6] >= 26) {
				roll *= 2;
			}

			if (approxDistanceToPoint(other.posX, other.posY) < Util.toFixed(70) && roll < 2) {
				setAction((byte) 9, other);
				return true;
			}
		}
		return false;
	}

	// =========================================================================
	// showSpeech(String) — show text above this actor
	// =========================================================================

	/**
	 * Shows the text in text box 2 above this actor's sprite.
	 */
	private void showSpeech(String text) {
		Game.textBoxes[2].setStyle(1);
		Game.textBoxes[2].show(Util.font, text, sprite.x, sprite.y - 64, 3);
	}

	// =========================================================================
	// openMenu — update the emote shown over this actor
	// =========================================================================

	/**
	 * Moves the emote to this actor and updates it; when it has finished,
	 * a new one is chosen at random.
	 */
	private void openMenu() {
		Game.emote.setPosition(sprite.x, sprite.y);
		Game.emote.update();
		if (Game.emote.isFinished() && state[6] != 45) {
			chooseRandomAction();
		} else {
			Game.emote.advance(Util.frameTime);
		}
	}

	/**
	 * Picks emote 1..3 with weights {70, 0, 30}; flagged actors use {60, 25, 15}.
	 */
	private void chooseRandomAction() {
		byte[] weights = { 70, 0, 30 };

		// Flagged actors have a different weight set
		if (
			(flags & 0x80000000) == (int)0x80000000 ||
			(flags & 0x20000000) == 0x20000000 ||
			(flags & 0x20000)    == 0x20000
		) {
			weights[0] = 60;
			weights[1] = 25;
			weights[2] = 15;
		}

		// Roll 0..100 and walk the cumulative range
		int roll = Util.random(0, 101);
		int choice = -1;
		int sum = 0;
		// The running sums are 70, 70 and 100, so the zero-weight entry can never be picked with
		// the default set. The flagged set maps 0..60 to 0, 61..85 to 1 and 86..100 to 2.
		for (int i = 0; i < weights.length; i++) {
			sum += weights[i];
			if (roll <= sum) {
				choice = i;
				break;
			}
		}
		// If the roll is above the total of 100, choice stays -1 and emote 0 is shown.
		Game.emote.show(1 + choice, 1);
	}

	// =========================================================================
	// tickCooldown — count down, then release the actor
	// =========================================================================

	private void tickCooldown() {
		if (cooldown2 > 0) {
			cooldown2 -= Util.frameTime;
		}
		if (cooldown2 <= 0) {
			if ((flags & 0x800) != 0x800) {
				// Flag values 0 and 3 count as allies, and 1 and 2 count as enemies. A set 0x800
				// bit skips both counters.
				if ((flags & 3) == 3 || (flags & 3) == 0) {
					// Scripted actors return before release2, so this method never releases them.
					if (Game.isScripted(this)) {
						return;
					}
					Game.alliesLeft--;
					// The counters never go below zero.
					if (Game.alliesLeft < 0) {
						Game.alliesLeft = 0;
					}
				} else {
					if (Game.isScripted(this)) {
						return;
					}
					Game.enemiesLeft--;
					if (Game.enemiesLeft < 0) {
						Game.enemiesLeft = 0;
					}
				}
			}
			release2();
		}
	}

	// =========================================================================
	// startMove — set up velocity for a climb or drop
	// =========================================================================

	private void startMove() {
		// A horizontal drop also gets a downward component of the same size, so moveDirX -1
		// becomes blockedCount 1 and the diagonal path is used.
		if (baseElevation != -1 && moveDirX != 0 && blockedCount == 0) {
			blockedCount = Util.abs(moveDirX);
		}

		if (moveDirX != 0 && blockedCount != 0) {
			// Diagonal: scale both components
			offsetX = Util.mul(baseStepX >> 1, Util.cos(32)) << 1;
			offsetY = Util.mul(baseStepY, Util.sin(32)) << 1;
		} else {
			offsetX = baseStepX >> 1;
			offsetY = baseStepY * 3;
		}

		// While climbing (-1), the interpolated position starts from the current position.
		if (baseElevation == -1) {
			dashTicks = posX;
			dashCooldown = posY;
		}

		// The magnitudes are computed unsigned, so the signs of the move come only from moveDirX
		// and blockedCount. With both at zero, the velocity is zero.
		offsetX *= moveDirX;
		offsetY *= blockedCount;
		animFrame = attackRange;
		animDir = 1;
	}

	// =========================================================================
	// updateSprite2 — drive one tick of sprite interpolation
	// =========================================================================

	private void updateSprite2() {
		if (sprite.isFinished()) {
			// Sprite has reached its destination — stop interpolation
			if (baseElevation == -1) {
				applyMoveTarget();
				if (this == Game.player) {
					Game.cameraMode = 8;
					Game.scrollCamera(Util.fromFixed(posX), Util.fromFixed(posY), moveDirX, blockedCount);
					Game.updateCamera();
				}
				// Update sprite anchor to follow the actor
				sprite.setPosition(Util.fromFixed(posX) - Level.getScrollX(0), Util.fromFixed(posY) - Level.getScrollY(0));
				return;
			}
			applyMoveTarget();
			if (this == Game.player) {
				Game.cameraMode = 8;
				Game.scrollCamera(Util.fromFixed(posX), Util.fromFixed(posY), moveDirX, blockedCount);
				Game.updateCamera();
				sprite.setPosition(Util.fromFixed(posX) - Level.getScrollX(0), Util.fromFixed(posY) - Level.getScrollY(0));
			}
			return;
		}

		// Sprite still in transit — interpolate toward target
		if (baseElevation == -1) {
			// The delta is divided before it is multiplied, so the truncation happens per frame.
			// Example: a delta of 100 over 8 frames gives 12 per frame, and frame 4 is at +48.
			dashTicks = posX + sprite.frame * ((anchorX - posX) / sprite.getFrameCount());
			dashCooldown = posY + sprite.frame * ((anchorY - posY) / sprite.getFrameCount());
			if (this == Game.player) {
				Game.cameraMode = 8;
				Game.scrollCamera(Util.fromFixed(dashTicks), Util.fromFixed(dashCooldown), moveDirX, blockedCount);
				Game.updateCamera();
			}
			sprite.setPosition(Util.fromFixed(posX) - Level.getScrollX(0), Util.fromFixed(posY) - Level.getScrollY(0));
		}

		sprite.setPosition(Util.fromFixed(posX) - Level.getScrollX(0), Util.fromFixed(posY) - Level.getScrollY(0));
	}

	// =========================================================================
	// applyMoveTarget — commit position after interpolation completes
	// =========================================================================

	private void applyMoveTarget() {
		if (baseElevation != -1) {
			layer = baseElevation;
		}
		posX = anchorX;
		posY = anchorY;
		isMoving = false;

		if (this == Game.player) {
			actionState = 0;
			attackKind = -1;
			// Slots 2 and 3 fall back to slot 0
			if (Actor.activeSlot == 2 || Actor.activeSlot == 3) {
				Actor.activeSlot = 0;
			}
			setState(Actor.activeSlot);
		}

		// When no layer is set, it is read from the tile under the new position.
		if (layer == -1) {
			// The mask 0xFFFFFF1F clears bits 5 to 7 of the tile value: 0x45 becomes 0x05.
			layer = Game.getTile(0, Level.cellIndex(0, Util.fromFixed(posX), Util.fromFixed(posY))) & 0xFFFFFF1F;
		}
	}

	// =========================================================================
	// planMove — probe for a climb up or a step down from the given tile
	// =========================================================================

	private boolean planMove(int tile, int dx, int dy) {
		if (Actor.actionMode == 7) {
			return false;
		}
		if (canReach(this)) {
			return false;
		}

		int fallback = -1;

		// Only a single direction is allowed (vertical OR horizontal)
		if (dx != 0 && dy != 0) {
			return false;
		}

		anchorX = posX;
		anchorY = posY;
		attackRange = 2;

		int target;
		// Tile indices are row-major. A horizontal climb targets one column over and two rows up.
		// Example: with 20 columns, tile 105 and dx 1 give 66 (row 3, col 6), so the anchor is at
		// pixel (104, 56).
		if (dx != 0 && dy == 0) {
			// Horizontal jump
			target = tile + dx - (Level.getColumns() << 1);
			if ((Game.getTile(0, tile) & 0xFFFFFF1F) != layer) {
				return false;
			}
		} else if (dy < 0) {
			// Upward jump with fallback
			target = tile - Level.getColumns() * 3;
			// If the cell three rows up does not fit, the cell two rows up is tried next.
			fallback = tile - (Level.getColumns() << 1);
		} else {
			// Downward: check the cell above before committing
			if ((Game.getTile(0, tile - Level.getColumns()) & 0x40) != 0) {
				target = tile - Level.getColumns();
			} else {
				target = tile;
			}
		}

		int total = Level.getColumns() * Level.getRows();

		// --- Primary candidate ---
		if (target >= 0 && target < total) {
			int tileType = Game.getTile(0, target) & 0xFFFFFF1F;
			int row = target / Level.getColumns();
			anchorX = Util.toFixed((target - row * Level.getColumns()) * 16 + 8);
			anchorY = Util.toFixed(row * 16 + 8);

			// A climb target must be exactly 2 layers above the current layer.
			if (tileType - 2 == layer && attackCooldown2 == 0) {
				// The player holds the direction for a few calls before the climb starts. aimAngle
				// counts up to 4 here and to 8 for the fallback, and the method returns true while
				// it waits.
				if (this == Game.player && 4 > aimAngle) {
					aimAngle++;
					return true;
				}
				aimAngle = -1;

				// Compute destination from tile index
				int row2 = tile / Level.getColumns();
				int col = tile - row2 * Level.getColumns();
				if (dx != 0 && dy == 0) {
					posX = Util.toFixed(col * 16 + (dx < 0 ? 16 : 0));
					posY = Util.toFixed(row2 * 16 + 16 / 2 - 1);
				} else if (dy < 0) {
					posX = Util.toFixed(col * 16 + 16 / 2 - 1);
					posY = Util.toFixed(row2 * 16 + 16 / 2 - 3);
				} else {
					posX = Util.toFixed(col * 16 + 16 / 2 - 1);
					if ((Game.getTile(0, tile - Level.getColumns()) & 0x40) != 0) {
						posY = Util.toFixed(row2 * 16 + 12 - 1);
					} else {
						posY = Util.toFixed(row2 * 16 + 16 + 12 - 1);
					}
				}
				layer = tileType;
				baseElevation = -1;
				this.moveDirX = dx;
				this.blockedCount = dy;
				return true;
			}
		}

		// --- Upward fallback ---
		if (dy < 0 && fallback >= 0 && fallback < total) {
			int tileType = Game.getTile(0, fallback) & 0xFFFFFF1F;
			int row = fallback / Level.getColumns();
			anchorX = Util.toFixed((fallback - row * Level.getColumns()) * 16 + 8);
			anchorY = Util.toFixed(row * 16 + 8);

			if (tileType - 2 == layer && attackCooldown2 == 0) {
				if (this == Game.player && 8 > aimAngle) {
					aimAngle++;
					return true;
				}
				aimAngle = -1;

				// Compute destination from tile index
				int row2 = tile / Level.getColumns();
				posX = Util.toFixed((tile - row2 * Level.getColumns()) * 16 + 16 / 2 - 1);
				posY = Util.toFixed(row2 * 16 + 16 / 2 - 3);
				layer = tileType;
				baseElevation = -1;
				this.moveDirX = dx;
				this.blockedCount = dy;
				return true;
			}
		}

		// Final fallback: step down
		attackRange = 3;
		// A step down needs a target exactly 2 layers below the current layer. baseElevation then
		// holds that layer and is applied when the move finishes.
		anchorX = posX;

		int next;
		if (dx != 0 && dy == 0) {
			// Horizontal step — bounds-check against map width
			if (
				(dx < 0 && Util.fromFixed(posX) / 16 == 0) || (dx > 0 && Level.screensX * Level.viewWidth / 16 == Util.fromFixed(posX) / 16)
			) {
				return false;
			}
			// A horizontal step moves 10 pixels across and lands two rows down.
			int row2 = (next = tile + dx + (Level.getColumns() << 1)) / Level.getColumns();
			anchorX = posX + dx * Util.toFixed(10);
			anchorY = Util.toFixed(16 * row2 + 16 / 2);
		} else if (dy > 0) {
			// Downward step
			int row2 = (next = tile + Level.getColumns() * 3) / Level.getColumns();
			anchorY = Util.toFixed(16 * row2 + 16 / 2);
		} else {
			// Upward step
			next = tile - Level.getColumns();
			anchorY = posY;
		}

		// Validate and commit the fallback target
		if (next >= 0 && next < total) {
			int tileType = Game.getTile(0, next) & 0xFFFFFF1F;
			if (tileType + 2 == layer && attackCooldown2 == 0) {
				baseElevation = tileType;
				aimAngle = -1;
				return true;
			}
		}

		return false;
	}

	// =========================================================================
	// tryMove — guarded entry to searchMove
	// =========================================================================

	/**
	 * Runs searchMove unless the action mode is 7.
	 */
	private boolean tryMove(int cell, int dx, int dy) {
		if (Actor.actionMode == 7) {
			return false;
		}
		return searchMove(cell, dx, dy);
	}

	/** Wrapper that delegates to stepMove() */
	private void updateMove() {
		stepMove();
	}

	// =========================================================================
	// searchMove — probe over 6/3 tile-distance radii
	// =========================================================================

	private boolean searchMove(int cell, int dx, int dy) {
		if (attackCooldown2 > 0) {
			return false;
		}

		// Single-direction only (snap to facing axis)
		if (dx != 0 && dy != 0) {
			// Diagonal input keeps only the axis of the facing: right or left keeps x, down or up
			// keeps y.
			if (state[1] == 2 || state[1] == 0) {
				dy = 0;
			} else {
				dx = 0;
			}
		}

		bridgeFound = false;
		onLedge = false;

		int cols = Level.screensX * Level.viewWidth / 16;
		int col = Util.fromFixed(posX) / 16;
		int row = Util.fromFixed(posY) / 16;
		int mapW = cols;
		int mapH = Level.screensY * Level.viewHeight / 16;
		int dx0 = dx;
		int dy0 = dy;
		int signX = (dx > 0) ? 1 : (dx == 0) ? 0 : -1;
		int signY = (dy > 0) ? 1 : (dy == 0) ? 0 : -1;
		int cellAtPos = Level.cellIndex(0, Util.fromFixed(posX), Util.fromFixed(posY));
		int baseCell = cellAtPos;

		// Straight-line 6-step or diagonal 3-step scan
		int bestStep = -1;
		int bestLayer = -1;
		boolean sawLower = false;
		int maxSteps = 6;

		if (signX != 0 && signY != 0) {
			// diagonal — shorter scan
			maxSteps = 3;
		}

		int layer0 = this.layer;

		// --- Initial climb probe ---
		if (dx0 == 0 && planMove(cell, dx0, dy0)) {
			// A successful planMove still returns false from here.
			return false;
		}

		// --- Forward scan: find a way back to the same layer or a lower layer ---
		for (int step = 1; step <= maxSteps + 1; step++) {
			// The scan checks up to maxSteps + 1 cells. Its row stride is the map width in tiles,
			// so cellIdx matches Level.cellIndex only when cols equals the level's column count.
			int cellIdx = baseCell + step * signX + step * signY * cols;
			if (
				col + step * signX >= 0 && col + step * signX < mapW && row + step * signY >= 0 && row + step * signY < mapH
			) {
				int tileLayer = Game.getTile(0, cellIdx) & 0xFFFFFF1F;
				if (tileLayer < layer0) {
					sawLower = true;
				}
				if (tileLayer == layer0 && sawLower) {
					// Same layer again after a lower gap — commit to this route
					setupMoveTo(step * signX, step * signY, step);
					baseElevation = layer0;
					onLedge = true;
					return true;
				}
				// Layer 15 counts as passable only when the scan moves vertically. Any layer at or
				// below the start also continues the scan, and anything higher ends it.
				if (
					tileLayer <= layer0 || (tileLayer == 15 && (tileLayer != 15 || signY != 0))
				) {
					// Only vertical scans record a drop target, and layers of 15 or more are never
					// chosen. Because bestLayer only moves up, the highest layer below layer0
					// wins.
					if (tileLayer < layer0) {
						if (tileLayer <= bestLayer || signX != 0 || tileLayer >= 15) {
							// no score update
						} else {
							bestStep = step;
							bestLayer = tileLayer;
						}
					}
					continue;
				}
				break;
			}
		}

		// --- Planner fallback ---
		if (planMove(cell, dx0, dy0)) {
			return false;
		}

		if (bestStep == -1 || bestLayer == -1) {
			// --- Horizontal jump probe (dy==0 only) ---
			if (signY == 0) {
				int startCol = Util.fromFixed(posX) / 16;
				int startRow = Util.fromFixed(posY) / 16;
				// k is the drop height being tested. The landing cell is k+1 rows down and k-1
				// columns across, capped at 7 rows and 5 columns from k = 7 on. Example: k = 3
				// looks 4 rows down and 2 columns across.
				for (int k = 2; k < 15; k++) {
					int colX = startCol + (k - 1) * signX;
					int rowY = startRow + k;
					if (
						col + signX * (k - 1) >= 0 && col + signX * (k - 1) < mapW && row + (k + 1) >= 0 && row + (k + 1) < mapH
					) {
						int cellAt = baseCell + (k + 1) * cols + signX * (k - 1);
						if (k > 6) {
							cellAt = baseCell + 7 * cols + signX * 5;
							colX = startCol + 5 * signX;
							rowY = startRow + 6;
						}
						int layerAt = Game.getTile(0, cellAt) & 0xFFFFFF1F;
						// The landing layer must be exactly k below the start, so the jump
						// distance matches the drop.
						if (layerAt + k == layer0) {
							// Check arc is clear — sample points along it
							int offX = Util.fromFixed(posX) - startCol * 16;
							int offY = Util.fromFixed(posY) - startRow * 16;
							int diffX = colX * 16 + offX + 8 - Util.fromFixed(posX);
							int diffY = rowY * 16 + offY + 8 - Util.fromFixed(posY);
							int halfX = diffX / 2;
							int halfY = diffY / 2;
							int range = k * 16;
							int t = 32;
							boolean blocked = false;
							while (t < Util.arcEnd) {
								Util.computeArc(0, 0, 0, halfX, halfY, range, diffX, diffY, 0, t);
								int sx = posX + Util.toFixed(Util.arcX);
								int sy = posY + Util.toFixed(Util.arcY - Util.arcZ);
								int tl = Game.getTile(0, Level.cellIndex(0, Util.fromFixed(sx), Util.fromFixed(sy))) & 0xFFFFFF1F;
								// The arc is blocked by any sample that lands on the start layer,
								// or on a higher layer other than 15.
								if (tl > layer0 && tl != 15 || tl == layer0) {
									blocked = true;
									break;
								}
								t += 32;
							}
							if (!blocked) {
								if (checkBlocked(layer0, layerAt)) {
									arcStartX = Util.fromFixed(posX);
									arcStartY = Util.fromFixed(posY);
									arcDeltaX = diffX;
									arcDeltaY = diffY;
									arcProgress = 0;
									arcMidX = halfX;
									arcMidY = halfY;
									arcHeight = range;
									moveTime = 128;
									resetState();
									if (layer0 - layerAt >= 6) {
										setDamageLevel(layer0 - layerAt);
									}
									baseElevation = layerAt;
									bridgeFound = true;
								}
								// This returns true even when checkBlocked holds the jump back and
								// nothing is set up. The probe then runs again on later calls
								// until the counter lets the drop through.
								return true;
							}
						}
					}
				}
			}
			return false;
		}

		// --- Lower layer found ---
		if (checkBlocked(layer0, bestLayer)) {
			setupMoveTo(bestStep * signX, bestStep * signY, bestStep);
			if (layer0 - bestLayer >= 6) {
				setDamageLevel(layer0 - bestLayer);
			}
			if (signY < 0) {
				this.layer = bestLayer;
			}
			moveTime *= 2;
			baseElevation = bestLayer;
		}
		return true;
	}

	// =========================================================================
	// checkBlocked — delay drops of 4 or more layers
	// =========================================================================

	private boolean checkBlocked(int from, int to) {
		// A drop of 4 or more layers only passes after repeated calls. For a drop of 4 the counter
		// goes -1,0,1,2,3 over five false returns, then resets and passes on the sixth. One
		// counter is shared by every target this actor probes.
		if (from - to >= 4) {
			// Count up until the counter reaches the drop height
			if (blockCounter < from - to) {
				// The counter is not reset on a false return, so a partly counted delay carries
				// over to the next probe.
				blockCounter++;
				return false;
			}
			blockCounter = -1;
		}
		return true;
	}

}
