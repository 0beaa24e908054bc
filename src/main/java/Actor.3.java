/**
 * Game entity with a position, movement, collision boxes and sprite state.
 */
final class Actor {


	public static final int defaultStats[] = {34, 96, 0, 0, 3};

	public int speed = 0;

	int offsetX = 0;
	int offsetY = 0;

	int flags = 0;
	/** state[1] holds the facing direction. */
	final byte[] state = new byte[19];

	/** stats[6] is the largest heal step, stats[7] the speed limit. */
	final short[] stats = new short[10];
	int heading = 0;
	public Actor target;
	public static Actor[] allUnits;

	public int health2;

	static Actor firstActor;
	static Actor current = null;

	public int posX;
	public int posY;
	public int layer;

	int[] bounds;

	public int kind;

	public int animFrame3;
	public Sprite sprite;
	public short typeId;
	public int[] heights;
	public int blockedCount;

	/**
	 * Step pairs per direction: x at index 2d, y at 2d + 1.
	 */
	public static short[] stepTable;
	public static short[] lookupTable2;
	public int homeX;
	public int homeY;
	// Collision boxes: left, top, width and height per box.
	public final static int[] PERCENT_TABLE = new int[3];
	public final static int[] baseY3 = new int[3];
	public static int mode = 0; // number of collision boxes in use
	public static int combatPhase = 0;
	public static int[] ANGLE_TABLE = new int[3];
	public static int[] boxH = new int[3];

	public int lastY = -1;

	public static int frameCounter = 0;

	public Actor blockedBy;

	byte[] boxFrames = new byte[3];

	static final int[] scratchCounts = new int[4];

	public static int baseStepX = MathUtil.toFixed(26);

	static int[] spawnArgs = new int[3];
	static Actor playerUnit = null;

	int levelIndex = 0;
	public int ammoMax;
	public boolean isPlayer;

	public int baseHeight = -1;
	public int targetX;
	public int targetY;

	int idleTicks = 0;

	public int animDir;

	boolean blocked3;

	int boxMode;

	int attackTimer2;

	int alertTimer;

	public static int idleTicks3;

	Actor altTarget;

	static int controlTimer;
	int controlState;
	public int controlDir;
	int histIndex;
	int histLen;
	boolean dying;
	public int bounceCount;
	public Actor chained;


	public final void setFacing(byte dir)
	{
		// Only state[0] equal to 2 keeps the full value; other states store it divided by 4, so 12
		// becomes 3.
		state[1] = dir;

		if(state[0] != 2)
			state[1] = (byte)(dir /4);
	}


	// Tests whether a step of 8 in the given direction would be free.
	private boolean tryStep(int dir)
	{
		int offX, offY;
		if(dir == 2 || dir == 0){
			offX = 0;
			offY = (dir == 2? -8 : 8);
		} else {
			offY = 0;
			offX = dir == 1? -8: 8;

		}

		int savedX = posX;
		int savedY = posY;

		// Direction 0 and 2 move posX by +8 and -8 pixels, 1 and 3 move posY by -8 and +8.
		posX += MathUtil.toFixed(offY);
		posY += MathUtil.toFixed(offX);

		computeBounds();
		copyParts();

		// The position is always restored; true means attemptMove(false) and resolveCollision both
		// returned false.
		if(!attemptMove(false) && !resolveCollision(firstActor, true, false))
		{
			posX = savedX;
			posY = savedY;

			computeBounds();
			copyParts();

			return true;
		}

		posX = savedX;
		posY = savedY;

		return false;
	}


	public final void setSpeed(int speed)
	{
		this.speed = speed;
		levelIndex = 0;
		updateVelocity();
	}


	final void updateVelocity()
	{
		if((flags & 0x3) == 3 && (this != Game.mainActor || !Game.freeMove))
		{
			// speed / speedDivisor is integer division, so a speed below the divisor gives zero
			// velocity; speed 250 with divisor 100 gives a factor of 2.
			offsetX = stepTable[state[1] * 2]
					* (speed / Game.speedDivisor);

			offsetY = stepTable[state[1] * 2 + 1]
					* (speed / Game.speedDivisor);
		}
		else
		{
			int dir;
			if(state[1] >= 4)
			{
				offsetX = stepTable[state[1] * 2]
						* (speed / Game.speedDivisor);
				offsetY = stepTable[state[1] * 2 + 1]
						* (speed / Game.speedDivisor);
			}
			else
			{

				// Below 4 the facing is a four-way value, multiplied by 4 to reach the matching
				// 16-direction entry; facing 1 reads the pair at 8 and 9.
				offsetX = stepTable[state[1] * 4 * 2] * (speed / Game.speedDivisor);
				offsetY = stepTable[state[1] * 4 * 2 + 1] * (speed / Game.speedDivisor);

			}

			// These movement types steer towards the target point.
			if(state[2] >= 0 && Game.moveTypes.length > state[2] && Game.moveTypes[state[2]].length > state[16] + 0 &&  (Game.moveTypes[state[2]][state[16] + 0] == 5 || Game.moveTypes[state[2]][state[16] + 0] == 3
					|| Game.moveTypes[state[2]][state[16] + 0] == 7 || Game.moveTypes[state[2]][state[16] + 0] == 20 || Game.moveTypes[state[2]][state[16] + 0] == 4)){

				dir = getDirectionTo(targetX, targetY);

				offsetX = stepTable[dir * 2]
						* (speed / Game.speedDivisor);

				offsetY = stepTable[dir * 2 + 1]
						* (speed / Game.speedDivisor);

				return;
			}

		}

	}

	private void applyMovement()
	{
		int ox = offsetX;
		int oy = offsetY;

		// Fixed-point velocity times frameDelta, in pixels, scaled by 24/16; a pixel value of 10
		// becomes 15.
		int stepX = (MathUtil.toPixels(ox * MathUtil.frameDelta) * 24) / 16;
		int stepY = (MathUtil.toPixels(oy * MathUtil.frameDelta) * 24) / 16;

		// pending extra displacement, used once
		if(histIndex != 0 || histLen != 0)
		{

			int extraX = (MathUtil.toPixels(histIndex * MathUtil.frameDelta) * 24) / 16;
			int extraY = (MathUtil.toPixels(histLen * MathUtil.frameDelta) * 24) / 16;
			// When the scaled pending move rounds to zero or exceeds what is pending, the whole
			// pending value is used, so it is applied once without overshoot.
			if(extraX == 0 || MathUtil.abs(histIndex) - MathUtil.abs(extraX) < 0)
				extraX = histIndex;
			if(extraY == 0 || MathUtil.abs(histLen)- MathUtil.abs(extraY) < 0)
				extraY = histLen;

			stepX += extraX;
			stepY += extraY;

			histIndex = 0;
			histLen = 0;
		}

		moveBy(this, stepX, stepY);

		if(playerUnit == this)
			if((offsetX != 0 || offsetY != 0))
				Game.scrollTo(MathUtil.toPixels(posX), MathUtil.toPixels(posY), 0, 0);
	}

	private void moveAndCollide()
	{
		resolveMove(true);
	}

	private void resolveMove(boolean tryAlt)
	{
		computeBounds();
		copyParts();

		applyMovement();

		computeBounds();
		copyParts();
		updateHeight(this);


		if(!blocked3)
		{
			int savedX = posX;
			int savedY = posY;

			flags &= (~0x200000);

			// Actor contact is checked before the map; a hit with altTarget or target stops here
			// with the blocked flag set and no map retries.
			if(this == Game.mainActor) if(altTarget != null) if(separateActors(this,altTarget, false)){
				flags |= 0x200000;
				blockedBy = altTarget;
				return;
			}

			if(state[0] == 4 && (flags & 0x800) == 2048) if(target != null) if(separateActors(this, target,false) ){
				tryMove(this, true);

				flags |= 0x200000;
				blockedBy = target;
				return;
			}

			// A rise of more than 1 over baseHeight, or in state 4 a drop of more than 1, counts
			// as blocked just like tryMove or canReachFocus returning true.
			if((state[0] == 4 && layer - baseHeight < -1) || layer - baseHeight > 1 || tryMove(this, true) || canReachFocus())
			{
				if(tryAlt && state[0] != 2 && state[0] != 3)
				{
					// retry with only the y movement kept
					posX = homeX;
					posY = savedY;
					updatePlane(this);
					updateHeight(this);

					if((state[0] == 4 && layer - baseHeight < -1) || layer - baseHeight > 1 || tryMove(this, true) || canReachFocus())
					{
						// retry with only the x movement kept
						posX = savedX;

						posY = homeY;
						updatePlane(this);
						updateHeight(this);

						if((state[0] == 4 && layer - baseHeight < -1) || layer - baseHeight > 1 || tryMove(this, true) || canReachFocus())
						{
							// Both retries failed: x returns to homeX, y keeps homeY from the
							// second retry, and the layer is reset.
							posX = homeX;
							layer = baseHeight;

							flags |= 0x200000;
						}
					}
				}
				else{

					// Without retries, only a height failure moves the actor back; other blocks
					// just set the flag.
					if((state[0] == 4 && layer - baseHeight < -1) || (layer - baseHeight > 1))
					{
						posX = homeX;
						posY = homeY;
						layer = baseHeight;
					}
					flags |= 0x200000;
				}
			}
		}

		// A chained actor is updated instead of checkRange, never both.
		if(chained != null){
			chained.updateState(this); return; }
		if(bounceCount == 3)
			checkRange();
	}

	private void changeDirection(int delta, boolean force, int turnMode)
	{
		if(!force && speed == 0)
			return;

		state[1] += delta;
		// The mask wraps the byte facing to 4, 8 or 16 directions, so turning back from 0 gives 3
		// in mode 1; heading uses 256 units per circle, facing 1 in mode 1 giving 192. Mode 0
		// neither wraps nor sets heading.
		switch(turnMode & 0x3)
		{
			case 1:
				state[1] &= 0x3;
				heading = MathUtil.toFixed( 64 * (4 - state[1]));
				break;
			case 2:
				state[1] &= 0x7;
				heading = MathUtil.toFixed( 32 * (8 - state[1]));
				break;
			case 3:
				state[1] &= 0xF;
				heading = MathUtil.toFixed( 16 * (16 - state[1]));
				break;

		}
		updateVelocity();

		// Four-way turns leave the sprite as it is.
		if((turnMode & 0x3) != 1)
		{
			refreshSprite();
		}
	}

	private void turnClockwise(boolean force, int turnMode)
	{
		changeDirection(1, force, turnMode);
	}

	private void turnCounterClockwise(boolean force, int turnMode)
	{
		changeDirection(-1, force, turnMode);
	}


	// Picks one of 16 directions towards the target point and the turn needed to face it.
	private void computeFacing()
	{
		int dxT = targetX - posX;
		int dyT = targetY - posY;

		// Ten times this frame's pixel step at stats[7]; the * 16 / 16 leaves it unchanged.
		int threshold = ((MathUtil.toPixels(stats[7] * MathUtil.frameDelta) * 16) / 16) * 10;

		// Within the threshold the result snaps to direction 0, 4, 8 or 12 and state[3] is left as
		// it was.
		if(dyT <= threshold)
		{
			if( dxT > 0)
			{
				state[15] = 0;
			}
			else
				state[15] = (byte)8;
		}
		else if(dxT <= threshold )
		{

			if( dyT > 0)
			{
				state[15] = (byte)(12);
			}
			else
				state[15] = 4;
		}

		else
		{

			int angle = MathUtil.abs(MathUtil.toFixed(dxT) / dyT);

			int vTokenRep = 0;

			if(angle < MathUtil.slopeLow)
				vTokenRep = 3;
			else if(angle < MathUtil.slopeHigh)
				vTokenRep = 2;
			else if(angle < (MathUtil.slopeHigh *3) / 2)
				vTokenRep = 1;

			byte dir;

			// dir is 0 to 3 steps away from direction 0 or 8, then placed in its quadrant; with dx
			// and dy both positive, 1 becomes 15.
			dir = (byte)vTokenRep;

			if(dxT > 0)
			{
				if(dyT > 0)
					dir =  (byte)(16 - dir);
			}
			else if( dyT > 0)
			{
				dir = (byte) (8  + dir);
			}
			else
				dir =  (byte)(8 - dir);

			state[15] = (byte)(dir & 0xF);

			// Turn sign towards dir, taken before the mask, flipped when turning the other way
			// round is shorter.
			state[3] = (byte)(dir - state[1] > 0? 1: (dir - state[1] ==0? 0: -1)) ;
			if(MathUtil.abs(dir - state[1]) > MathUtil.abs(dir + 16 - state[1]))
				state[3] = (byte)-(state[3]);
		}
	}


	public final void followTarget()
	{
		if(target == null)
			return;

		targetX = target.posX;
		targetY = target.posY;
	}

	public final void takeDamage(int amount)
	{
		if(speed <= 0)
			return;

		// at most 700 per hit
		speed -= amount > 700? 700 : amount;


		if(speed <= 0)
		{

			speed = 0;
			if(state[0] != 3 && state[0] != 2)
			{
				if((  MathUtil.tick & 0x1) == 0)
					setAnimFrame(this, 0, state[1], -1);
				else
					setAnimFrame(this, 0, state[1], -1);

			}
			else {
				refreshSprite();
			}
		}
		if(!dying && state[0] != 4 )
		{
			updateVelocity();
		}
	}

	public final void heal(int amount)
	{
		if( (flags & 0x18) != 0 )
			return;

		int oldSpeed = speed;

		if(state[0] == 1)
		{
			// In state 1 speed halts at chargeThreshold when crossing it, then ignores heals until
			// idleTicks reaches 1200; with threshold 500, speed 450 healed by 100 stops at 500.
			if(speed == Game.chargeThreshold && idleTicks < 60 * 20)
				return;

			speed += amount > stats[6]? stats[6] : amount;

			if(oldSpeed < Game.chargeThreshold && speed >= Game.chargeThreshold)
			{
				speed = Game.chargeThreshold;
				idleTicks = 0;
			}
			else if(speed > stats[7])
				speed = stats[7];
		}
		else
		{
			speed += amount > stats[6]? stats[6] : amount;
			if(speed > stats[7])
				speed = stats[7];
		}

		if(speed == oldSpeed)
			return;

		if((flags & 0x18) != 0)
		{
			flags &= ~(0x18);

			if(state[0] == 4 || state[0] == 1)
			{
				setAnimFrame(this, 0, state[1], animDir);
			}
			else
				refreshSprite();
		}
		else if(oldSpeed == 0)
		{
			// Rising from 0 plays frame 167 in states 1 and 4.
			if(speed >0)
			{
				if(state[0] == 4 || state[0] == 1)
					setAnimFrame(this, 167, state[1], -1);
				else
					refreshSprite();
			}
		}

		if(!dying && state[0] != 4 )
		{

			updateVelocity();
		}
	}

	public final void setDirection(int dir)
	{

		if(state[1] == dir)
			return;


		state[1] = (byte)dir;

		// 16 steps on a 256-unit circle; facing 4 gives 192, facing 0 gives 256.
		heading = MathUtil.toFixed(256 - (16 * state[1]));

		if(speed > 0)
			updateVelocity();
		refreshSprite();
	}


	private boolean isPastLimit(int limitX, int limitY){

		// Groups 16 directions into quarters 0, 4, 8 and 12, each testing one axis against its
		// limit; any other value returns false.
		switch(state[1] & ~3)
		{
			case 0:
				if(posX > limitX)
					return true;
				break;
			case 4:
				if(posY < limitY)
					return true;
				break;

			case 8:
				if(posX < limitX)
					return true;
				break;
			case 12:
				if(posY > limitY)
					return true;
				break;
		}

		return false;
	}


	public final void refreshSprite()
	{
		int frameIndex = -1;
		// Low two bits: 0 shows typeId, 1 and 2 leave the sprite alone, 3 picks a frame from the
		// facing.
		switch(flags & 0x3)
		{
			case 0:
				frameIndex = typeId;
				break;
			case 1:
				return;
			case 3:
			{
				int id;
				if(state[0] == 6)
					id = 16 + (state[1] >> 1);
				else
				{
					int dir = state[1];
					if(!isPlayer)
					{
						// The player unit shows controlDir instead of its facing while flag
						// 0x400000, controlState 1 or controlTimer is active.
						dir = playerUnit != this || ((flags & 0x400000) != 0x400000 && controlState != 1 && controlTimer == 0)? state[1] : controlDir;
						id = ammoMax + (dir & 0xF);
					}
					else
						id = sprite.animation - typeId;

					if( attackTimer2 != 0 && alertTimer != 0){

						int d = (dir + 1 & 0xF);

						if(playerUnit != this || ((flags & 0x400000) != 0x400000 && controlState != 1 && controlTimer == 0))
						{
							d -= state[1];

							id += d;

							if(id < 0)
								id = 15 - id;
						}
						else {

							d -= controlDir;
							id += d;

							if(id < 0){
								id = 15 - id;
							}
						}
					}
				}

				frameIndex = id + typeId;

				break;
			}
		}

		if(frameIndex < 0)
			return;

		sprite.setAnimation(frameIndex, -1);
	}


	public final void syncView()
	{
		int savedX = posX;
		int savedY = posY;

		sprite.x = MathUtil.toPixels(posX);
		sprite.y = MathUtil.toPixels(posY);

		posX = savedX;
		posY = savedY;

		int bounds[] = buildScratchCoords();

		// Offset from the position to the scratch box corner and the box size, truncated to short.
		stats[2] = (short)(posX - bounds[0]);
		stats[3] = (short)(posY - bounds[1]);
		stats[4] = (short)(bounds[2] - bounds[0]);
		stats[5] = (short)(bounds[3] - bounds[1]);

		// Sprite coordinates become screen-relative only after the stats are taken.
		sprite.x -= TileMap.getScrollX(0);

		sprite.y -= TileMap.getScrollY(0);
		if(Game.viewOffsetEnabled) {
			sprite.x -= Game.viewOffsetX;
			sprite.y -= Game.viewOffsetY;
		}

	}


	// Sets up the collision boxes for the current state.
	final void computeBounds()
	{
		// All box tables are static and shared by every actor, so they describe only the actor
		// that last called this; collision tests must follow it with no other actor's call in
		// between.
		combatPhase = stats[9] / 2;
		flags &= ~(0xC0000);
		if(state[0] == 1 || state[0] == 4 || state[0] == 7)
		{

			ANGLE_TABLE[0] = Game.defaultBoxWidth;

			boxH[0] = Game.defaultBoxHeight;
			mode = 1;

			// The default box is centred on the position.
			PERCENT_TABLE[0] = posX - ANGLE_TABLE[0] / 2;

			baseY3[0] = posY - Game.defaultBoxHeight / 2;


			if(((state[0] == 1 || state[0] == 4) && (flags & 0x400) == 1024 ))
			{

				if(sprite == null)
					Game.spriteSets[kind].getFrameBounds(bounds, animFrame3,  MathUtil.toPixels(posX),  MathUtil.toPixels(posY), 0);
				else
					Game.spriteSets[kind].getAnimBounds(bounds, sprite.animation, sprite.frame,  MathUtil.toPixels(posX),  MathUtil.toPixels(posY), 0);

				// Sprite bounds are in pixels and are converted to fixed point here.
				ANGLE_TABLE[0] = (MathUtil.toFixed(bounds[2] - bounds[0]));
				boxH[0] = (MathUtil.toFixed(bounds[3] - bounds[1]));

				PERCENT_TABLE[0] = (MathUtil.toFixed(bounds[0]));
				baseY3[0] = (MathUtil.toFixed(bounds[1]));
			}
		}
		else if(state[0] == 5)
		{
			mode = 1;

			if(kind == 46 || kind == 31)
				;
			else {

				if(Game.spriteSets[kind] != null)
					if(sprite == null)
						Game.spriteSets[kind].getFrameBounds(bounds, animFrame3,  MathUtil.toPixels(posX),  MathUtil.toPixels(posY), 0);
					else
						Game.spriteSets[kind].getAnimBounds(bounds, sprite.animation, sprite.frame,  MathUtil.toPixels(posX),  MathUtil.toPixels(posY), 0);


				// Flags 0x10 to 0x80 pick which sides come from the sprite: 0x10 none, 0x20 width,
				// 0x40 height, 0x80 both; with none set there is no box.
				if((flags & 0x10) != 0)
				{
					boxH[0] = Game.defaultBoxHeight;
					ANGLE_TABLE[0] = Game.defaultBoxWidth;
					PERCENT_TABLE[0] = posX - ANGLE_TABLE[0] / 2;
					baseY3[0]= posY - boxH[0] / 2;
				}
				else if((flags & 0x20) != 0)
				{
					boxH[0] = Game.defaultBoxHeight;
					ANGLE_TABLE[0]= (MathUtil.toFixed(bounds[2] - bounds[0]));

					PERCENT_TABLE[0] = MathUtil.toFixed(bounds[0]);
					baseY3[0] = posY - boxH[0] / 2;
				}
				else if((flags & 0x40) != 0)
				{

					boxH[0] = MathUtil.toFixed(bounds[3] - bounds[1]);
					ANGLE_TABLE[0] = Game.defaultBoxWidth;

					PERCENT_TABLE[0] = posX - ANGLE_TABLE[0] / 2;
					baseY3[0] = MathUtil.toFixed(bounds[1]);
				}
				else if((flags & 0x80) != 0)
				{
					ANGLE_TABLE[0]= (MathUtil.toFixed(bounds[2] - bounds[0]));
					boxH[0] = MathUtil.toFixed(bounds[3] - bounds[1]);


					PERCENT_TABLE[0] = MathUtil.toFixed(bounds[0]);
					baseY3[0] = MathUtil.toFixed(bounds[1]);
				}
				else {

					mode = 0;
					combatPhase = 0;
					ANGLE_TABLE[0] = 0;
					boxH[0] = 0;
				}
			}
		}
		else
		{
			mode = 0;
			combatPhase = 0;
			ANGLE_TABLE[0] = 0;
			boxH[0] = 0;

			copyParts();
		}
	}


	final boolean attemptMove(boolean attemptGroundMove)
	{
		boolean moved;

		return moved = collideAndSlide(attemptGroundMove);
	}


	// Tests the corners of each collision box against the map and slides the actor out of blocked tiles.
	private boolean collideAndSlide(boolean attemptGroundMove)
	{
		int slideValueX = 0;
		int slideValueY = 0;

		int slideDeltaX = 0;
		int slideDeltaY = 0;

		boolean collisionDetected = false;
		int rotationAngle = 0;

		for(int part = 0; part < mode; part++)
		{

			for(int i = 0; i < 4; i++)
				scratchCounts[i] = 0;
			int startX_2 = PERCENT_TABLE[part] - PERCENT_TABLE[0];
			int startY_2 = baseY3[part] - baseY3[0];

			for( int j = 0; j < 4; j++)
			{

				// Corner j: bit 0 picks the right edge, bit 1 the bottom edge, so 0 is top-left, 1
				// top-right, 2 bottom-left, 3 bottom-right.
				int x = PERCENT_TABLE[part] + (j & 0x1) * ANGLE_TABLE[part];
				int y = baseY3[part] + (j >> 1) * boxH[part];

				// a half box only tests the corners on the side it moves towards
				if(boxMode == 1 && ((speed > 0 && state[1] < 8 && j > 1) || (speed > 0 && state[1] > 8 && j < 2)))
					continue;

				int collideHeight;

				// Boxes of a multi-box actor test their own height from boxFrames; a single box
				// uses layer.
				if(mode > 1)
					collideHeight = boxFrames[part];
				else
					collideHeight = layer;

				// Corners outside the map count as blocked like solid tiles.
				if(Game.isBlocked(0, MathUtil.toPixels(x),MathUtil.toPixels(y), collideHeight, state[0] == 2 || state[0] == 3? 3 : 2) || (x < 0 || y < 0) || (MathUtil.toPixels(x) >= TileMap.getWidth(0) || MathUtil.toPixels(y) >= TileMap.getHeight(0))){

					{
						// Interaction and region hits return false, so the caller treats the move
						// as free; the scene switch is already set up here.
						if(tryInteractAt(x, y))
						{

							Game.enterAt(posX, posY);
							Game.sceneFlipped = !Game.sceneFlipped;
							Game.transitionState = 3;

							TileMap.invalidate();

							MathUtil.resetTimer();

							return false;
						}
						if(tryRegionAt(x, y))
							return false;

						flags |=  0x200000;
						collisionDetected = true;


						// Without ground move, the first blocked corner answers true and nothing
						// is slid.
						if(!attemptGroundMove)
						{
							blockedBy = null;
							return true;
						}

						if(x < 0)
							x += MathUtil.toFixed(16);
						if(y < 0)
							y += MathUtil.toFixed(16);

						// Pixel push from the corner to the edge of its 16-pixel tile; a right
						// corner at pixel 37 gives a = -5 + 0 - 1 = -6, moving it to pixel 31,
						// just outside the tile.
						int a = -(MathUtil.toPixels(x) % 16) + 16 * (1 - j % 2) - 1;
						int b = -(MathUtil.toPixels(y) % 16) + 16 * (1 - j / 2) - 1;

						// two blocked corners on one side cancel that side's correction
						if(scratchCounts[2 + j % 2] != 0)
						{
							scratchCounts[2 + j % 2] = 0;
						}
						else
							scratchCounts[2 + j % 2] = b;

						// Indices 0 and 1 hold the x push of the top and bottom rows, 2 and 3 the
						// y push of the left and right columns; two blocked corners in one row
						// mean a wall along that row, so only y corrects it.
						if(scratchCounts[j / 2] != 0)
						{
							scratchCounts[j / 2] = 0;
						}
						else
							scratchCounts[j / 2] = a;

						int sign = speed < 0 ? -1 : 1;

						if(j / 2 == 0)
						{
							rotationAngle += startX_2 * sign / 2;
						}
						else
							rotationAngle -= startX_2 * sign / 2;

						if(j % 2 == 0)
							rotationAngle -= startY_2 * sign / 2;
						else
							rotationAngle += startY_2 * sign / 2;
					}
				}
			}


			// Only the first box with a hit is resolved; on each axis the larger of the two
			// candidate pushes wins.
			if(collisionDetected)
			{
				if(MathUtil.abs(scratchCounts[0]) > MathUtil.abs(scratchCounts[1]))
					slideDeltaX = scratchCounts[0];
				else
					slideDeltaX = scratchCounts[1];

				if(MathUtil.abs(scratchCounts[2]) > MathUtil.abs(scratchCounts[3]))
					slideDeltaY = scratchCounts[2];
				else
					slideDeltaY = scratchCounts[3];

				slideValueX = MathUtil.abs(slideDeltaX);
				slideValueY = MathUtil.abs(slideDeltaY);
				break;
			}
		}


		if(collisionDetected)
		{
			if(slideDeltaX != 0 || slideDeltaY != 0)
			{
				if(slideDeltaX != 0)
					flags |= 0x40000;
				if(slideDeltaY != 0)
					flags |= 0x80000;

				// The axis with the smaller push is applied in full and the other moves by the
				// same amount in its own direction; with x -6 and y 10, posX moves -6 and posY +6
				// pixels, and only offsetX is cleared.
				if((slideDeltaX != 0 && slideValueX <= slideValueY) || slideDeltaY == 0)
				{
					posX += MathUtil.toFixed(slideDeltaX);

					posY += MathUtil.toFixed(slideValueX) * (slideDeltaY > 0 ? 1 : (slideDeltaY == 0 ? 0 : -1));

					offsetX = 0;
				}
				else
				{
					posY += MathUtil.toFixed(slideDeltaY);
					posX += MathUtil.toFixed(slideValueY) * (slideDeltaX > 0 ? 1 : (slideDeltaX == 0 ? 0 : -1));
					offsetY = 0;
				}
			}

			// Heading restarts from frameCounter; box offsets are taken relative to box 0, so only
			// actors with more than one box get turned.
			heading = frameCounter;

			if(rotationAngle != 0)
			{
				levelIndex = speed * (rotationAngle < 0 ? -1 : 1);
				heading += levelIndex;
				refreshSprite();

				// levelIndex keeps a fifth of the turn amount.
				levelIndex /= (90 / 18);
			}

			flags |= 0x200000;
			blockedBy = null;
			return true;
		}

		flags &= ~(0x200000);
		return false;
	}


}
