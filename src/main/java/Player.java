/*
 * Drives the player character. Keypad input requests state changes, update advances each state's
 * animation and movement once per tick, move resolves tile collisions, and draw queues the current
 * frame. Input handlers never switch state directly. handleState stores the request in lastState,
 * and update adopts it on the next tick and restarts counter, so every state change lands one
 * update later. update must run before draw each tick, because it computes the draw origin in
 * drawX and drawY from the per-frame offsets that move loads. Stats, levelling, abilities and
 * damage also live here, sharing static GameScreen arrays for equipment, inventory and ability
 * progress.
 */
import java.util.Vector;

public final class Player extends Character
{	
	/**
	 * Both the initial selected ability and the index that nextAbility wraps back to.
	 */
	public final static byte FIRST_ABILITY = 0;
	/**
	 * update overwrites this at the start of every tick (6 while running, 3 otherwise), so the
	 * initial 5 only applies until the first update.
	 */
	public static byte speed = 5;
	/**
	 * Static, so every Player shares one GameScreen, and each constructor call replaces it.
	 */
	public static GameScreen game;
	
	// Flags
	public static boolean moved = false;
	Vector events = new Vector();
	
	// Counters
	byte hurtTimer;
	/**
	 * Set by ability 2 and decremented once per update. While it is above zero, takeDamage ignores
	 * hits and draw shows the aura.
	 */
	short abilityTimer;
	
	// Animation data
	byte currentFrame;
	byte[][] animationData;
	/**
	 * Level-up effect countdown. gainExperience sets it to 10, and draw decrements it once per
	 * draw.
	 */
	byte effectTimer;
	
	// Combat state
	byte doubleTapTimer = 0;
	/**
	 * Set when fire is pressed during an attack. update consumes it after the fourth attack frame
	 * to keep swinging; without it the attack ends early.
	 */
	boolean attackQueued = false;
	/**
	 * Index into GameScreen.upgradeLevels. The casting branch of update switches on it to
	 * choose the heal, the bullets or the timed protection.
	 */
	byte selectedAbility = Player.FIRST_ABILITY;
	
	// Sprite regions for the body parts
	byte[][] bodyParts = {{0, 0, 52, 9}, {0, 9, 56, 5}, {0, 14, 50, 11}, {0, 25, 47, 9}, {0, 34, 31, 11}, {0, 45, 18, 11}, {31, 34, 34, 12}, {18, 46, 32, 17}};
	// Sprite regions for the legs
	byte[][] legParts = {{0, 0, 24, 47}, {24, 0, 20, 40}, {44, 0, 13, 26}, {44, 26, 5, 9}};
	
	// Pending state and facing, adopted by update
	byte lastState, dirIndex;
	byte[] frames;
	// Frame offsets from loadStateData and the frame box from setHitbox
	int offsetX, mirroredOffsetX, offsetY, boxWidth, boxHeight;
	short maxMana, charge, reserve, strength, vitality, toughness, statPoints, baseMaxHealth, baseAttack, baseDefense, originX;
	int money;
	
	public Player(GameScreen gameScreen) {
		// Only stores the screen. initialize and resetState must run before update or move rely on
		// any stats or position.
		game = gameScreen;
	}

	/**
	 * Resets the player and the shared game progress to a new-game state. Base values are set
	 * first, and the current health, mana, attack and defense are copied from them at the end.
	 */
	public void initialize(){
		baseMaxHealth = 10;
		maxMana = 10;
		reserve = 100;
		baseAttack = 3;
		baseDefense = 2;
		level = 1;
		exp = 0;
		money = 0;
		selectedAbility = Player.FIRST_ABILITY;
		strength = 3;
		vitality = 2;
		toughness = 2;
		statPoints = 3;
		originX = 50;
		posX = 50;
		posY = 230;
		
		// Game state
        game.stage = -1;
        GameScreen.equipped = new byte[]{-1, -1, -1, -1, 0};
        // nextAbility skips entries below zero, so at the start only ability 0 can be selected.
        GameScreen.upgradeLevels = new byte[]{0, -1, -1};

        // Inventory
        GameScreen.itemCounts = new byte[GameScreen.items.length];

        // Map state
        game.currentMap = 0;
        // the doors locked again; loadStage unlocks what the stage has reached
        game.view.doorSpots = GameScreen.loadShortTable("door.dat");
        game.stepCount = 0;
        game.stepLimit = 0;
        game.notifyTimer = 0;
		// The current values are derived only after the base values above are set, so health
		// starts equal to baseMaxHealth (10).
		mana = maxMana;
		health = baseMaxHealth;
		charge = 0;
		maxHealth = baseMaxHealth;
		attack = baseAttack;
		defense = baseDefense;
	}
	
	/**
	 * Puts the player idle, facing direction 3 (down). state and lastState are set equal so update
	 * sees no pending change.
	 */
	public void resetState(int map){//Sets initial state
		 // State
        state = 9;
        lastState = 9;
        facing = 3;
        dirIndex = facing;
        attackQueued = false;
        effectTimer = 0;
        currentFrame = 0;
        // Seeds the draw origin that draw uses until the first update recomputes it from the
        // frame offsets.
        drawX = posX - 3;
        drawY = posY;
        hurtTimer = 0;
        abilityTimer = 0;
	}
	
	// Level progression
	public void gainExperience(short amount) {
        // Levelling stops at 36, and each level needs level*level*20 points. At most one level is
        // gained per call and any surplus carries over. At level 2 with 70 points, gaining 20
        // gives 90, which reaches 80, so experience becomes 10 and level becomes 3.
        if (level < 36) {
            exp += amount;
            if (exp >= (level*level)*20) {
                exp -= (level*level)*20;
                level++;
                // A level-up refills health and mana, grants 3 stat points and starts the 10-tick
                // level-up effect.
                health = maxHealth;
                mana = maxMana;
                statPoints += 3;
                effectTimer = 10;
            }
        }
    }
	
	// Movement
    public void move(int deltaX, int deltaY) {
        // Moves by (deltaX, deltaY) one axis at a time against the tile map, snapping to the tile
        // edge when blocked. Frame offsets and the hitbox are refreshed first, so every call to
        // move also updates offsetX, mirroredOffsetX and offsetY for currentFrame.
        TileMap map = game.view;
		loadStateData(currentFrame);
		setHitbox(currentFrame);
        
        // The horizontal probe uses the right edge (x + width) when moving right and x otherwise,
        // and is tested both at y and at 10 pixels above y. The vertical probe looks 10 pixels
        // above y when moving up. This gives a footprint width wide and 10 high, ending at y.
        final int nextX = deltaX + (deltaX > 0 ? width : 0);
        final int nextY = deltaY + (deltaY < 0 ? -10 : 0);

        // Collision
        if (!map.isWalkable(posX + nextX, posY)) {
            moved = false;
            // Blocked moving left puts x at the right edge of the blocking tile. If tileWidth were 16
            // and the probe were at 37, x would become 37/16*16+16 = 48. Blocked moving right puts
            // x + width one pixel left of that tile.
            if (deltaX < 0) posX = (short)(((posX + nextX)/map.tileWidth)*map.tileWidth + map.tileWidth);
            else if (deltaX > 0) posX = (short)(((posX + nextX)/map.tileWidth)*map.tileWidth - width - 1);
        } else if (!map.isWalkable(posX + nextX, posY - 10)) {
            moved = false;
            if (deltaX < 0) posX = (short)(((posX + nextX)/map.tileWidth)*map.tileWidth + map.tileWidth);
            else if (deltaX > 0) posX = (short)(((posX + nextX)/map.tileWidth)*map.tileWidth - width - 1);
        } else {
            // The horizontal result is applied before the vertical checks, which then test at the
            // new x.
            posX+=deltaX; 
			moved = true;
        }

        // The vertical move is tested at both the left edge (x) and the right edge (x + width).
        if (!map.isWalkable(posX, posY + nextY)) {
            moved = false;
            // Blocked moving up puts y 10 pixels below the blocking tile's bottom, so the top of
            // the footprint meets it. Blocked moving down puts y one pixel above the tile's top.
            if (deltaY < 0) posY = (short)(((posY + nextY)/map.tileHeight)*map.tileHeight + map.tileHeight + 10);
            else if (deltaY > 0) posY = (short)(((posY + nextY)/map.tileHeight)*map.tileHeight - 1);
        } else if (!map.isWalkable(posX+width, posY + nextY)) {
            moved = false;
            if (deltaY < 0) posY = (short)(((posY + nextY)/map.tileHeight)*map.tileHeight + map.tileHeight + 10);
            else if (deltaY > 0) posY = (short)(((posY + nextY)/map.tileHeight)*map.tileHeight - 1);
        } else {
            posY+=deltaY; 
			// moved is assigned after the horizontal check and again by the vertical check, so the
			// vertical outcome is what remains.
			moved = true;
        }

        // Map events
        if (game.currentMap == 0 && map.checkCollision(posX, posY, width, 10, map.people, 22, 12, deltaX, deltaY)) {
            // Reached only on map 0, when checkCollision against the people returns true. The
            // position is then replaced by map.collideX and map.collideY.
            posX = map.collideX;
            posY = map.collideY;
        }
        
        // The deltas are narrowed to byte; the speeds used here are at most 6.
        game.resolveEnemyOverlaps((byte)deltaX, (byte)deltaY);

        // In GameCanvas state 7 the position is clamped to the map in 16-pixel units. With
        // mapSize[0] = 20 and width 13, x stays within 0..307, and y within 10..mapSize[1]*16-1.
        if (GameCanvas.currentState == 7) {
            posX = (short)Math.max(0, posX);
            posX = (short)Math.min(posX, map.mapSize[0]*16 - width);
            posY = (short)Math.max(10, posY);
            posY = (short)Math.min(posY, map.mapSize[1]*16 - 1);
        }
    }
	
	/**
	 * Draw pass. It relies on drawX and drawY having been computed by update this tick.
	 */
	public void draw(){
		// The aura is centered horizontally on the 13-pixel-wide box, half a height above y.
		if (abilityTimer > 0)
			drawAura(posX+(width/2), posY-height/2);

		if (effectTimer > 0){//level up animation
         	effectTimer--;
         	// The timer is decremented before drawing, so the image first appears at y-12 (timer
         	// 9) and rises 2 pixels per call until y-30 (timer 0).
         	Painter.drawSprite(43, posX - 6, posY - 30 + 2*effectTimer, 36, (byte)0, posY+25);
		}
		
		// drawX and drawY are the draw origin. y+20 is passed as the depth, which drawFrame
		// forwards to Painter unchanged.
		drawFrame(drawX, drawY, currentFrame, posY+20);
	}

	/**
	 * One game tick. It counts down the timers, adopts any pending state or facing, runs the
	 * current state's branch, then computes the draw origin that draw uses.
	 */
	public void update(){
		if (GameScreen.isValid1())
			return;
			
		// This is the double-tap window opened by a direction press; see handleKey.
		if (doubleTapTimer>0)
			doubleTapTimer--;
			
		if (abilityTimer > 0)
			abilityTimer--;
			
		// Speed is chosen before a pending state is adopted below, so a new state's first tick
		// moves at the previous state's speed. A dash started from running moves 6 pixels on its
		// first frame and 3 after that.
		switch (state){
			case 24: {
				speed = 6;
				break;
			}
			default:
				speed = 3;
				break;
		}
		
		// Adopts the state requested through handleState. counter restarts at 0 and the new
		// state's branch runs in this same tick.
		if (lastState != state)//Reset
		{
			counter=0;
			state = lastState;
		}

		// A facing set by setAnimation is also adopted here, one tick after the key press.
		if (dirIndex != facing)
			facing = dirIndex;
			
		// Reset the draw origin
		drawX = 0;
		drawY = 0;
		
		// Handle damage timer
		if (hurtTimer > 0)
			hurtTimer--;
		
		// Each branch picks the frame for the facing (0 right, 1 up, 2 left, 3 down). Every branch
		// except dying calls move, which is what loads that frame's offsets.
		switch (state){
			case 9: {// idle
				switch (facing){
					case 1: { 
						currentFrame = 7; 
						break; 
					}
					case 0:	     
					case 2: { 
						currentFrame = 14; 
						break; 
					}
					case 3: { 
						currentFrame = 0; 
						break; 
					}
					default: 
						break;
				}
				
				move(0, 0);
				drawX += posX;
				drawY += posY;
				break;
			}
			case 8: {// dying
				// Nine frames play while facing spins through 3, 2, 1, 0. loadStateData is called
				// directly because nothing moves. After the ninth frame, GameCanvas state 15 is
				// set.
				frames = new byte[]{0, 10, 20, 10, 0, 10, 20, 10, 35};
				facing = (new byte[]{3, 2, 1, 0, 3, 2, 1, 0, 3})[counter];
				currentFrame = frames[counter];
				loadStateData(currentFrame);
				drawX += posX;
				drawY += posY;
				counter++;
				if (counter >= frames.length)//Exit death animation
					GameCanvas.setState((byte)15);
				break;
			}
			// Thirteen frames per facing, played one per tick without movement, then a return to
			// idle.
			case 10: {// attacking
				switch (facing) {
					case 0:
					case 2: {
						frames = new byte[]{14, 47, 48, 49, 50, 51, 52, 53, 54, 55, 56, 57, 58};
						break;
					}
					case 1: {
						frames = new byte[]{7, 35, 36, 37, 38, 39, 40, 41, 42, 43, 44, 45, 46};
						break;
					}
					case 3: {
						frames = new byte[]{0, 23, 24, 25, 26, 27, 28, 29, 30, 31, 32, 33, 34};
						break;
					}
					default: 
						break;
				}
				currentFrame = frames[counter];
				move(0, 0);
				drawX += posX;
				drawY += posY;
				counter++;
				if (counter >= frames.length) {
					handleState((byte)9);
					break;
				} else if (counter == 4) {// check for combo attack
					// counter was just incremented, so this runs after frame index 3. Without a
					// queued press the attack returns to idle, and frame 4 is never shown because
					// idle is adopted on the next tick.
					if (attackQueued) {
						attackQueued = false;
					} else {
						handleState((byte)9);
						break;
					}
				}
				break;
			}
			// Four frames, each moving speed pixels along the facing, then idle.
			case 13: {// dash attack
				int deltaX = 0, deltaY = 0;
				switch (facing) {
		            case 0:
		            case 2: {	
		                frames = new byte[]{51, 52, 53, 54};
		                deltaX = facing == 0 ? speed : -speed;
		                break;
		            }
		            case 1: {
		                frames = new byte[]{39, 40, 41, 42};
		                deltaY = -speed;
		                break;
		            }
		            case 3: {
		                frames = new byte[]{27, 28, 29, 30};
		                deltaY = speed;
		                break;
		            }
		            default:
		            	break;
		        }
		        currentFrame = frames[counter];
		        move(deltaX, deltaY);
				drawX += posX;
				drawY += posY;
		        if (++counter >= frames.length)
					handleState((byte)9);
		        break;
		    }
			// Holds one frame for two ticks, then goes idle. takeDamage enters this state and
			// separately starts the 5-tick hurtTimer.
			case 14: {// hurt
				switch (facing) {
					case 0:
					case 2: {
		                currentFrame = 19; 
		                break; 
					}
		            case 1: {
						currentFrame = 29; 
						break; 
					}
		            case 3: {
		                currentFrame = 9; 
		                break; 
					}
		            default: 
		            	break;
		        }
         	    
				move(0, 0);
				drawX = posX;
				drawY = posY;
         	    
         	    counter++;
         	    if (counter >= 2) {
         	    	handleState((byte)9);
         	    }
		        break;
		    }
		    // Loops four frames for as long as the state lasts. Only a key press or checkStuck
		    // ends it.
		    case 23: {// walking
				byte deltaX = 0, deltaY = 0;
		        switch (facing) {
					case 0:
					case 2: {
						frames = new byte[]{15, 16, 15, 17};
		                deltaX = facing == 0 ? speed : (byte)-speed;
						deltaY = 0;
		                break;
					}
		            case 1: {
						frames = new byte[]{8, 9, 8, 10};
						deltaX = 0;
		                deltaY = (byte)-speed;
		                break;
					}
					case 3: {
						frames = new byte[]{1, 2, 1, 3};
						deltaX = 0;
		                deltaY = speed;
		                break;
					}
		            default: 
		            	break;
		        }
		        currentFrame = frames[counter];
		        move(deltaX, deltaY);
				drawX = posX;
				drawY = posY;
		        if (++counter >= frames.length)
					counter = 0;
		        break;
		    }
		    // The pose is held for six ticks. The sixth requests idle and counter increments once
		    // more, but adoption on the next tick resets it.
		    case 12: {// casting
				switch (facing) {
					case 0:
					case 2: {
		                currentFrame = 18;
		                break;
					}
		            case 1: {
		                currentFrame = 28;
		                break;
					}
		            case 3: {
		                currentFrame = 8;
		                break;
					}
		            default: 
		            	break;
		        }
		        move(0, 0);
				drawX = posX;
				drawY = posY;
		        if (counter >= 5)
		            handleState((byte)9);
		        else if (counter == 0){	
					// The ability fires only on the first casting tick. If mana is short nothing
					// happens, but the pose still plays.
					switch (selectedAbility){
						case 0: {
							if (mana >= 3) {
								 GameScreen.addAnimation(posX, posY, 3, 0, 0);
								 // Heals 20% of maxHealth for each skill level plus one, with
								 // integer division. maxHealth 10 at progress 0 gives 10*20*1/100
								 // = 2, and progress 1 gives 4. The result is capped at maxHealth
								 // on the next line.
								 health = (short)(health + maxHealth*20 * (1+GameScreen.upgradeLevels[selectedAbility])/100);
								 health = (short)Math.min(health, maxHealth);
								 mana -= 3;
							}
							break;
						}
						case 1: {
							if (mana >= 2) {
								game.spawnBullets(this, GameScreen.upgradeLevels[selectedAbility]);
								mana -= 2;
							}
							break;
						}
		                case 2: {
							if (mana >= 4) {
		                    	// Lasts 50 ticks per level: progress 0 gives 50 and progress 2
		                    	// gives 150.
		                    	abilityTimer = (short)(50*(GameScreen.upgradeLevels[selectedAbility]+1));
								mana -= 4;
							}
							break;
						}
						default:
							break;
					}
		        }
		        counter++;
		        break;
			}
			// Works like walking, but with two frames and speed 6.
			case 24: {// running
				byte deltaX = 0, deltaY = 0;
				switch (facing) {
					case 0:
				    case 2: {
				    	frames = new byte[]{18, 59};
				        deltaX = facing == 0 ? speed : (byte)-speed;
						deltaY = 0;
						break;
				    }
					case 1:{
				        frames = new byte[]{11, 12};
						deltaX = 0;
				        deltaY = (byte)-speed;
						break;
				    }
					case 3:{
				        frames = new byte[]{4, 5};
						deltaX = 0;
				        deltaY = speed;
						break;
				    }
				    default: 
				    	break;
				}
			    currentFrame = frames[counter];
			    
			    move(deltaX, deltaY);
				drawX = posX;
				drawY = posY;
			    if (++counter >= frames.length) counter = 0;
				break;
			}
			default: 
				break;
		}	
		
		// Calculate final render position
		drawX = posX + (facing == 2 ? -mirroredOffsetX : -offsetX);
		// Together with the x origin above (shifted left by mirroredOffsetX when facing left, by offsetX
		// otherwise), y is shifted by offsetY. These replace whatever the state branches stored, and
		// they use the offsets from the last loadStateData call.
		drawY = posY + offsetY;
	}
	
	/**
	 * Returns the next ability index after current whose progress is not below zero, wrapping past
	 * the last index to 0 and recursing past locked entries. With progress {0, -1, 2}: from 0,
	 * index 1 is locked, so it recurses and returns 2. From 2, it wraps to 0.
	 */
	public byte nextAbility(int current){
		 int next = (current + 1) > (GameScreen.upgradeLevels.length-1) ? Player.FIRST_ABILITY : (current + 1);
         return (GameScreen.upgradeLevels[next] >= 0) ? (byte)next : nextAbility(next);
	}
	
	public void handleKey(int key){
		// A player with no health ignores all input.
		if (health <= 0)
			return;
			
		// Each action accepts two codes: a negative game-key code and a keypad digit code.
		switch (key){
			case GameCanvas.KEY_FIRE: case GameCanvas.KEY_5:// fire
				// Cleared on every fire press and set again only when already attacking, so at
				// most one extra swing is ever queued.
				attackQueued = false;
				switch (state){
					case 9:
						// From idle, fire attacks when checkInteractions returns false. When it
						// returns true, fire attacks only if no dialog is open.
						if (!game.checkInteractions()){
							handleState((byte)10);//Attack
							break;
						}
						
						if (!GameCanvas.inDialog)
							handleState((byte)10);//Attack
						break;
					case 10:
						attackQueued = true;
						break;
					case 24:
						handleState((byte)13);
						break;
					default:
						break;
				}
				break;
			case GameCanvas.KEY_RIGHT: case GameCanvas.KEY_6:// right
				switch (state){
					case 9: {
						// From idle, a direction key sets the facing. A second press while the
						// 4-tick window is open starts running; otherwise the player walks and the
						// window opens. A press 2 ticks after the first finds the window at 2 and
						// runs. Presses while walking are ignored.
						setAnimation((byte)0);
						if (doubleTapTimer > 0){
							handleState((byte)24);
							break;
						}
						handleState((byte)23);
						doubleTapTimer = 4;
						}
						break;
					case 24:
						// While running, the same direction drops to walking and reopens the
						// window. A perpendicular direction turns without stopping, and the
						// opposite direction stops to idle.
						switch (facing){
							case 0: {
								handleState((byte)23);
								doubleTapTimer = 4;
								break;
							}
							case 1:
							case 3:
								setAnimation((byte)0);
								break;
							case 2:
								handleState((byte)9);
								break;
							default:
								break;
						}
						break;
					default:
						break;
				}
				break;
			case GameCanvas.KEY_LEFT: case GameCanvas.KEY_4:// left
				switch (state){
					case 9:{
						setAnimation((byte)2);
						if (doubleTapTimer > 0){
							handleState((byte)24);
							break;
						}
						handleState((byte)23);
						doubleTapTimer = 4;
						}
						break;
					case 24:
						switch (facing){
							case 0:{
								handleState((byte)9);
								break;
							}
							case 1:
							case 3:{
								setAnimation((byte)2);
								break;
							}
							case 2: {
								handleState((byte)23);
								doubleTapTimer = 4;
								break;
							}
							default:
								break;
						}
						break;
					default:
						break;
				}
				break;
			case GameCanvas.KEY_DOWN: case GameCanvas.KEY_8:// down
				switch (state){
					case 9:{
						setAnimation((byte)3);
						if (doubleTapTimer > 0){
							handleState((byte)24);
							break;
						}
						handleState((byte)23);
						doubleTapTimer = 4;
						}
						break;
					case 24:
						switch (facing){
							case 0:
							case 2: {
								setAnimation((byte)3);
								break;
							}
							case 1: {
								handleState((byte)9);
								break;
							}
							case 3: {
								handleState((byte)23);
								doubleTapTimer = 4;
								break;
							}
							default:
								break;
						}
						break;
					default:
						break;
				}
				break;
			case GameCanvas.KEY_UP: case GameCanvas.KEY_2:// up
				switch (state){
					case 9:{
						setAnimation((byte)1);
						if (doubleTapTimer > 0){
							handleState((byte)24);
							break;
						}
						handleState((byte)23);
						doubleTapTimer = 4;
						}
						break;
					case 24:
						switch (facing){
							case 0:
							case 2: {
								setAnimation((byte)1);
								break;
							}
							case 1: {
								handleState((byte)23);
								doubleTapTimer = 4;
								break;
							}
							case 3: {
								handleState((byte)9);
								break;
							}
							default:
								break;
						}
						break;
					default:
						break;
				}
				break;
			case GameCanvas.KEY_1:
				// Cycles only through unlocked abilities.
				selectedAbility = nextAbility(selectedAbility);
				break;
			case GameCanvas.KEY_3:
				// Casting can be requested from any state, including mid-attack or while walking.
				handleState((byte)12);
				break;
			default:
				break;
		}
	}
	
	/**
	 * Ends walking whether it is the current state or only the pending one. Running and all other
	 * states are left alone.
	 */
	public void checkStuck(){
		if (state == 23 || lastState == 23){
			handleState((byte)9);
		}
	}
	
	/**
	 * Lookup of hitbox size for each of the 60 frame indices used by update. An index outside
	 * 0..59 leaves boxWidth and boxHeight unchanged.
	 */
	public void setHitbox(int currentFrame){//Sets hitbox data
		if (GameScreen.isValid1())
			return;
			
		switch (currentFrame){
			case 0: boxWidth = 31; boxHeight = 46; break;
			case 1: boxWidth = 30; boxHeight = 45; break;
			case 2: boxWidth = 30; boxHeight = 44; break;
			case 3: boxWidth = 30; boxHeight = 44; break;
			case 4: boxWidth = 30; boxHeight = 42; break;
			case 5: boxWidth = 30; boxHeight = 41; break;
			case 6: boxWidth = 20; boxHeight = 28; break;
			case 7: boxWidth = 32; boxHeight = 44; break;
			case 8: boxWidth = 32; boxHeight = 44; break;
			case 9: boxWidth = 32; boxHeight = 43; break;
			case 10: boxWidth = 32; boxHeight = 43; break;
			case 11: boxWidth = 32; boxHeight = 42; break;
			case 12: boxWidth = 32; boxHeight = 41; break;
			case 13: boxWidth = 21; boxHeight = 29; break;
			case 14: boxWidth = 25; boxHeight = 44; break;
			case 15: boxWidth = 25; boxHeight = 44; break;
			case 16: boxWidth = 25; boxHeight = 43; break;
			case 17: boxWidth = 25; boxHeight = 44; break;
			case 18: boxWidth = 25; boxHeight = 40; break;
			case 19: boxWidth = 20; boxHeight = 28; break;
			case 20: boxWidth = 29; boxHeight = 38; break;
			case 21: boxWidth = 22; boxHeight = 41; break;
			case 22: boxWidth = 28; boxHeight = 40; break;
			case 23: boxWidth = 36; boxHeight = 31; break;
			case 24: boxWidth = 62; boxHeight = 56; break;
			case 25: boxWidth = 48; boxHeight = 51; break;
			case 26: boxWidth = 44; boxHeight = 35; break;
			case 27: boxWidth = 28; boxHeight = 47; break;
			case 28: boxWidth = 62; boxHeight = 53; break;
			case 29: boxWidth = 58; boxHeight = 44; break;
			case 30: boxWidth = 51; boxHeight = 27; break;
			case 31: boxWidth = 36; boxHeight = 33; break;
			case 32: boxWidth = 39; boxHeight = 72; break;
			case 33: boxWidth = 30; boxHeight = 59; break;
			case 34: boxWidth = 22; boxHeight = 34; break;
			case 35: boxWidth = 35; boxHeight = 33; break;
			case 36: boxWidth = 62; boxHeight = 50; break;
			case 37: boxWidth = 55; boxHeight = 38; break;
			case 38: boxWidth = 47; boxHeight = 31; break;
			case 39: boxWidth = 30; boxHeight = 48; break;
			case 40: boxWidth = 65; boxHeight = 50; break;
			case 41: boxWidth = 58; boxHeight = 36; break;
			case 42: boxWidth = 52; boxHeight = 32; break;
			case 43: boxWidth = 34; boxHeight = 34; break;
			case 44: boxWidth = 39; boxHeight = 83; break;
			case 45: boxWidth = 34; boxHeight = 43; break;
			case 46: boxWidth = 23; boxHeight = 31; break;
			case 47: boxWidth = 22; boxHeight = 43; break;
			case 48: boxWidth = 54; boxHeight = 55; break;
			case 49: boxWidth = 35; boxHeight = 28; break;
			case 50: boxWidth = 23; boxHeight = 28; break;
			case 51: boxWidth = 39; boxHeight = 32; break;
			case 52: boxWidth = 75; boxHeight = 48; break;
			case 53: boxWidth = 53; boxHeight = 42; break;
			case 54: boxWidth = 51; boxHeight = 28; break;
			case 55: boxWidth = 35; boxHeight = 36; break;
			case 56: boxWidth = 57; boxHeight = 72; break;
			case 57: boxWidth = 61; boxHeight = 43; break;
			case 58: boxWidth = 47; boxHeight = 29; break;
			case 59: boxWidth = 25; boxHeight = 41; break;
			default: break;
		}
	}
	
	/**
	 * Per-frame offset table indexed by frame (0..59), rebuilt on every call. Only columns 0, 1
	 * and 3 are read.
	 */
	public void loadStateData(int frame){//Sets data
		int[][] frameData = {
			{14, 4, -16, 31}, {13, 4, -17, 31}, {13, 4, -18, 31}, {13, 4, -18, 31},
			{13, 4, -20, 31}, {13, 4, -21, 31}, {3, 4, -34, 31}, {5, 14, -18, 31},
			{5, 14, -18, 31}, {5, 14, -19, 31}, {5, 14, -19, 31}, {5, 14, -20, 31},
			{5, 14, -21, 31}, {5, 3, -33, 31}, {9, 3, -18, 31}, {11, 1, -18, 31},
			{11, 1, -19, 31}, {11, 1, -18, 31}, {11, 1, -22, 31}, {5, 2, -34, 31},
			{12, 4, -24, 31}, {5, 4, -21, 31}, {14, 1, -22, 31}, {5, 18, -31, 31},
			{17, 32, -33, 58}, {2, 33, -33, 53}, {2, 29, -33, 37}, {2, 13, -15, 31},
			{38, 11, -35, 57}, {43, 2, -35, 48}, {36, 2, -35, 31}, {5, 18, -14, 16},
			{13, 13, -20, 61}, {3, 14, -36, 64}, {3, 6, -36, 39}, {18, 4, -29, 31},
			{34, 15, -12, 31}, {41, 1, -24, 31}, {33, 1, -31, 31}, {15, 2, -14, 31},
			{14, 38, -12, 31}, {1, 44, -26, 31}, {1, 38, -30, 31}, {18, 3, -11, 14},
			{7, 19, 20, 32}, {16, 5, -27, 39}, {5, 5, -32, 32}, {9, 0, -19, 31},
			{1, 40, -7, 31}, {1, 21, -34, 31}, {1, 9, -34, 31}, {25, 1, -30, 31},
			{31, 31, -32, 49}, {33, 7, -34, 45}, {31, 7, -34, 31}, {19, 3, -13, 18},
			{2, 42, 5, 36}, {2, 46, -29, 41}, {2, 32, -36, 34}, {11, 1, -21, 31}
		};
		
		// width and height stay 13 by 31 for every frame, so the collision footprint in move never
		// changes; only the offsets below vary.
		width = 13;
		height = 31;
		offsetX = frameData[frame][0];
		mirroredOffsetX = frameData[frame][1];
		// offsetY is column 3 minus 30. Frame 0 (31) gives 1, and frame 24 (58) gives 28.
		offsetY = frameData[frame][3] - height + 1;
	}
	
	// Drawing
    public void drawFrame(int xPos, int yPos, int index, int depth) {
		// Adding back the leg offset that update subtracted keeps the shadow at x+7 and y. Its
		// size is 26 by 15, from width*2 and height/2.
		GameScreen.drawShadow(xPos+(facing == 2 ? mirroredOffsetX : offsetX)+7, yPos - offsetY, width*2, height/2);//shadow
		// Source rectangles {x, y, w, h} in image 37, indexed by the first value of each part
		// record below.
		short[][] segments = {{0, 0, 20, 23}, {21, 0, 21, 24}, {42, 0, 20, 28}, {62, 0, 20, 28}, {82, 0, 18, 25}, {100, 0, 21, 29}, {121, 0, 21, 28}, {142, 0, 20, 28}, {0, 24, 18, 31}, {18, 25, 20, 29}, {38, 28, 20, 31}, {58, 29, 22, 31}, {80, 28, 20, 29}, {100, 30, 23, 27}, {123, 29, 22, 33}, {145, 29, 21, 31}, {0, 55, 22, 33}, {23, 59, 19, 31}, {43, 60, 23, 32}, {66, 60, 19, 31}, {86, 60, 21, 34}, {107, 62, 23, 31}, {130, 62, 23, 28}, {0, 88, 21, 31}, {22, 92, 23, 28}, {45, 92, 19, 26}, {66, 91, 18, 36}, {0, 88, 21, 31}, {22, 92, 23, 28}, {45, 92, 19, 26}, {66, 91, 18, 36}, {85, 94, 22, 34}, {155, 64, 11, 6}, {155, 71, 11, 6}, {155, 78, 11, 4}, {156, 84, 10, 6}, {107, 94, 14, 8}, {121, 94, 11, 7}, {133, 93, 15, 6}, {107, 103, 13, 8}, {121, 102, 10, 5}, {133, 100, 12, 6}, {121, 108, 10, 4}, {133, 107, 12, 5}, {107, 112, 12, 7}, {120, 113, 13, 7}, {134, 112, 15, 6}, {107, 120, 11, 7}, {119, 121, 11, 5}, {0, 120, 16, 31}, {16, 121, 33, 15}, {17, 136, 30, 13}, {49, 127, 30, 16}, {80, 128, 34, 16}, {122, 126, 30, 30}, {150, 93, 15, 34}, {156, 127, 40, 28}, {166, 0, 27, 43}, {166, 43, 29, 39}, {167, 82, 29, 33}, {0, 151, 70, 48}, {70, 146, 51, 53}, {134, 156, 62, 43}};
		byte[] frames = null;//Frames
		// Maps a frame index to a list of 5-byte part records. Frame 6 is a single part, and frame
		// 56 has four.
		switch (index) {
			case 0: frames = new byte[]{0, 11, -8, 0, 0, 36, 13, 0, 4, 0, 55, 0, -12, 16, 0};
				break;
			case 1: frames = new byte[]{0, 10, -8, 0, 0, 39, 12, 0, 5, 0, 55, 0, -11, 15, 0};
				break;
			case 2: frames = new byte[]{0, 10, -7, 0, 0, 55, 0, -10, 15, 0, 47, 14, 0, 5, 0};
				break;
			case 3: frames = new byte[]{0, 10, -7, 0, 0, 55, 0, -10, 15, 0, 37, 13, 0, 6, 0};
				break;
			case 4: frames = new byte[]{0, 10, -5, 0, 0, 55, 0, -8, 15, 0, 40, 14, 0, 6, 0};
				break;
			case 5: frames = new byte[]{0, 10, -4, 0, 0, 55, 0, -7, 15, 0, 42, 14, 0, 6, 0};
				break;
			case 6: frames = new byte[]{2, 0, 0, 0, 0};
				break;
			case 7: frames = new byte[]{1, 0, -7, 11, 0, 55, 17, -10, 0, 1, 45, 5, 0, 14, 0};
				break;
			case 8: frames = new byte[]{1, 0, -7, 11, 0, 55, 17, -10, 0, 1, 44, 5, 0, 15, 0};
				break;
			case 9: frames = new byte[]{1, 0, -6, 11, 0, 55, 17, -9, 0, 1, 32, 4, 0, 17, 0};
				break;
			case 10: frames = new byte[]{1, 0, -6, 11, 0, 55, 17, -9, 0, 1, 33, 5, 0, 16, 0};
				break;
			case 11: frames = new byte[]{1, 0, -5, 11, 0, 55, 17, -8, 0, 1, 48, 4, 0, 17, 0};
				break;
			case 12: frames = new byte[]{1, 0, -4, 11, 0, 55, 17, -7, 0, 1, 34, 6, 0, 15, 0};
				break;
			case 13: frames = new byte[]{5, 0, 0, 0, 0};
				break;
			case 14: frames = new byte[]{8, 7, 0, 0, 0, 55, 0, -10, 10, 0};
				break;
			case 15: frames = new byte[]{4, 7, -6, 0, 0, 55, 0, -10, 10, 0, 35, 10, 0, 5, 0};
				break;
			case 16: frames = new byte[]{4, 7, -5, 0, 0, 55, 0, -9, 10, 0, 46, 8, 0, 2, 0};
				break;
			case 17: frames = new byte[]{4, 7, -6, 0, 0, 55, 0, -10, 10, 0, 38, 8, 0, 2, 0};
				break;
			case 18: frames = new byte[]{4, 7, -2, 0, 0, 55, 0, -6, 10, 0, 43, 7, 0, 6, 0};
				break;
			case 19: frames = new byte[]{7, 0, 0, 0, 0};
				break;
			case 20: frames = new byte[]{3, 9, 0, 0, 0, 55, 0, -4, 14, 0};
				break;
			case 21: frames = new byte[]{6, 0, 0, 1, 0, 49, 6, -10, 0, 1};
				break;
			case 22: frames = new byte[]{9, 8, 0, 0, 0, 55, 0, -6, 13, 0};
				break;
			case 23: frames = new byte[]{50, 3, -13, 0, 1, 11, 0, 0, 14, 0};
				break;
			case 24: frames = new byte[]{12, 15, -27, 27, 0, 52, 29, -21, 3, 3, 62, 0, 0, 0, 0};
				break;
			case 25: frames = new byte[]{12, 0, -22, 28, 0, 52, 14, -16, 4, 3, 54, 18, 0, 0, 0};
				break;
			case 26: frames = new byte[]{12, 0, -6, 24, 0, 52, 14, 0, 0, 3};
				break;
			case 27: frames = new byte[]{10, 0, 0, 8, 0, 55, 13, -13, 0, 1};
				break;
			case 28: frames = new byte[]{13, 30, -26, 9, 0, 52, 2, -27, 30, 2, 62, 0, 0, 0, 1};
				break;
			case 29: frames = new byte[]{13, 35, -17, 0, 0, 52, 7, -18, 21, 2, 54, 0, 0, 28, 1};
				break;
			case 30: frames = new byte[]{13, 28, 0, 0, 0, 52, 0, -1, 21, 2};
				break;
			case 31: frames = new byte[]{50, 3, -14, 0, 1, 14, 0, 0, 14, 0};
				break;
			case 32: frames = new byte[]{31, 10, -22, 7, 0, 59, 10, 0, 0, 0, 58, 0, -33, 10, 0};
				break;
			case 33: frames = new byte[]{31, 0, -25, 8, 0, 57, 3, 0, 0, 0};
				break;
			case 34: frames = new byte[]{31, 0, 0, 0, 0};
				break;
			case 35: frames = new byte[]{16, 13, 0, 0, 0, 50, 0, -16, 2, 0};
				break;
			case 36: frames = new byte[]{19, 29, 0, 14, 0, 52, 1, -4, 31, 0, 62, 0, -7, 0, 3};
				break;
			case 37: frames = new byte[]{19, 36, 0, 0, 0, 52, 8, -4, 17, 0, 54, 0, -8, 25, 3};
				break;
			case 38: frames = new byte[]{19, 28, 0, 0, 0, 52, 0, -4, 17, 0};
				break;
			case 39: frames = new byte[]{17, 11, 0, 0, 0, 55, 0, -14, 15, 0};
				break;
			case 40: frames = new byte[]{18, 13, 0, 29, 0, 51, 35, -4, 0, 0, 62, 0, -7, 3, 2};
				break;
			case 41: frames = new byte[]{18, 0, 0, 35, 0, 51, 22, -4, 6, 0, 54, 28, -6, 0, 2};
				break;
			case 42: frames = new byte[]{18, 0, 0, 29, 0, 51, 22, -4, 0, 0};
				break;
			case 43: frames = new byte[]{20, 13, 0, 0, 0, 50, 0, -15, 1, 0};
				break;
			case 44: frames = new byte[]{59, 0, -11, 10, 1, 58, 10, -44, 0, 1, 21, 2, 0, 14, 0};
				break;
			case 45: frames = new byte[]{57, 0, 0, 7, 1, 21, 11, -7, 0, 0};
				break;
			case 46: frames = new byte[]{21, 0, 0, 0, 0};
				break;
			case 47: frames = new byte[]{15, 1, 0, 0, 0, 49, 0, -12, 6, 0};
				break;
			case 48: frames = new byte[]{61, 3, -2, 0, 0, 22, 0, 0, 31, 0};
				break;
			case 49: frames = new byte[]{53, 1, 0, 0, 0, 22, 0, 0, 12, 0};
				break;
			case 50: frames = new byte[]{22, 0, 0, 0, 0};
				break;
			case 51: frames = new byte[]{50, 0, -17, 6, 0, 27, 18, 0, 0, 0};
				break;
			case 52: frames = new byte[]{28, 28, -18, 24, 0, 52, 0, -20, 45, 2, 60, 5, 0, 0, 0};
				break;
			case 53: frames = new byte[]{28, 30, -14, 0, 0, 52, 2, -16, 21, 2, 56, 0, 0, 13, 0};
				break;
			case 54: frames = new byte[]{28, 28, 0, 0, 0, 52, 0, -2, 21, 2};
				break;
			case 55: frames = new byte[]{50, 0, -21, 2, 0, 30, 17, 0, 0, 0};
				break;
			case 56: frames = new byte[]{29, 0, -5, 38, 0, 51, 17, -2, 10, 0, 59, 28, 0, 0, 0, 58, 18, -33, 10, 0};
				break;
			case 57: frames = new byte[]{29, 0, -10, 42, 0, 51, 17, -7, 14, 0, 57, 34, 0, 0, 0};
				break;
			case 58: frames = new byte[]{29, 0, -3, 28, 0, 51, 17, 0, 0, 0};
				break;
			case 59: frames = new byte[]{4, 7, -3, 0, 0, 55, 0, -7, 10, 0, 41, 7, 0, 6, 0};
				break;
			default:
				break;
		}

		// Each part: segment, x offset, y offset, mirrored x offset, transform
		for (int i = 0; i < frames.length; i += 5){
			// XOR 1 swaps transform 0 with 1 and 2 with 3. Only a left facing (facing 2) uses
			// this value and the mirrored x offset in column 3. For frame 6, record {2,0,0,0,0}
			// draws segment 2 at (xPos, yPos) with transform 0, or with 1 when facing left.
			byte frameMod = (byte)(frames[i + 4] ^ 1);
			Painter.drawSprite(37, xPos + frames[i + (facing == 2 ? 3 : 1)], yPos + frames[i + 2], segments[frames[i]], 36, facing == 2 ? frameMod : frames[i + 4], depth);
		}
    }
	
	/**
	 * Only records the request, which update adopts on the next tick. counter is zeroed now too,
	 * so code later in the same tick already sees 0.
	 */
	public void handleState(byte newState){
		counter = 0;
		lastState = newState;
	}
	
	/**
	 * Only records the facing in dirIndex; update copies it into facing on the next tick.
	 */
	public void setAnimation(byte direction){
		dirIndex = direction;
	}
	
	private void drawBody(int xPos, int yPos, int index){//Body
		if (GameScreen.isValid1())
			return;
			
		byte[] ps = null;
		
		switch (index){//Mark the data
			case 0: ps = new byte[]{0, 12, -41, 0, 0, 1, 6, -36, 2, 0, 2, 0, -25, 14, 0, 2, 0, -14, 14, 2, 1, 6, -9, 2, 2, 0, 12, 0, 0, 2};
				break;
			case 1: ps = new byte[]{3, 11, -40, 9, 0, 4, 1, -29, 35, 0, 5, 0, -18, 49, 0, 7, 2, -1, 33, 0, 6, 33, 0, 0, 0};
				break;
			case 2: ps = new byte[]{3, 9, -40, 11, 1, 4, 35, -29, 1, 1, 5, 49, -18, 0, 1, 7, 33, -1, 2, 1, 6, 0, 0, 33, 1};
				break;
			case 3: ps = new byte[]{0, 28, -41, 13, 1, 1, 31, -36, 6, 1, 2, 43, -25, 0, 1, 2, 12, -14, 31, 3, 1, 0, -9, 37, 3, 3, 2, 0, 44, 2};
				break;
			case 4: ps = new byte[]{0, 34, -41, 7, 1, 1, 37, -36, 0, 1, 2, 13, -25, 30, 1, 2, 0, -14, 43, 2, 1, 6, -9, 31, 2, 0, 13, 0, 28, 2};
				break;
			default:
				break;
		}
		
		int flip = 0;
		for (int i = 0; i < ps.length; i += 5){
			switch(ps[i + 4]){
				case 0: flip = 1; break;
				case 1: flip = 0; break;
				case 2: flip = 3; break;
				case 3: flip = 2; break;
				default: break;
			}
			Painter.drawSprite(49, xPos + ps[i + (facing == 0 ? 3 : 1)], yPos + ps[i + 2], bodyParts[ps[i]], 36, facing == 0 ? (byte)flip : ps[i + 4], posY + 21);
		}
	}

	private void drawLegs(int xPos, int yPos, int index){//Legs	
		byte[] ps = null;
		
		switch (index){
			case 0: ps = new byte[]{0, 0, 0, 27, 0, 0, 27, 0, 0, 3};
				break;
			case 1: ps = new byte[]{1, 0, -1, 20, 0, 1, 20, 0, 0, 3};
				break;
			case 2: ps = new byte[]{2, 0, 0, 13, 0, 2, 13, -2, 0, 3};
				break;
			case 3: ps = new byte[]{3, 0, 0, 5, 0, 3, 5, 0, 0, 3};
				break;
			default:
				break;
		}

		for (int i = 0; i < ps.length; i += 5){
			Painter.drawSprite(48, xPos + ps[i + 1], yPos + ps[i + 2], legParts[ps[i]], 36, ps[i + 4] == 0 ? (byte)0 : (byte)3, posY + 21);
		}
	}
	
	/**
	 * Spends upgradePoints on one stat if enough points remain. Strength adds 2 attack per point,
	 * vitality 4 max health per point and toughness 1 defense per point, each to both the current
	 * and the base value. An unrecognised choice still deducts the points.
	 */
	public void addStat(int choice, int upgradePoints){
		if (GameScreen.isValid1())
			return;

		if (upgradePoints > statPoints)
			return;
			
		switch (choice){
			case 0: strength += upgradePoints; attack += 2*upgradePoints; baseAttack += 2*upgradePoints;
				break;
			case 1: vitality += upgradePoints; maxHealth += 4*upgradePoints; baseMaxHealth += 4*upgradePoints; health += 4;
				break;
			case 2: toughness += upgradePoints; defense += 1*upgradePoints; baseDefense += 1*upgradePoints;
				break;
			default:
				break;
		}
		
		statPoints -= upgradePoints;
	}
	
	public void takeDamage(int damage) {
        // Hits are ignored while hurtTimer or abilityTimer is running. Damage is reduced by
        // defense but never below 1: 3 damage against defense 2 deals 1, and 10 deals 8.
        if (hurtTimer == 0 && abilityTimer == 0) {
            final int dmg = Math.max(1, damage - defense);
            health -= dmg;
            if (health > 0) {
                // A survivor gets 5 ticks of immunity and the hurt state. Otherwise the dying
                // state begins.
                hurtTimer = 5;
                handleState((byte)14);
            } else handleState((byte)8);

        	// Two effects are queued either way, and the first carries the damage dealt.
        	GameScreen.addAnimation(posX + 4, posY - 10, 2, 0, dmg);
            GameScreen.addAnimation(posX, posY - 5, 4, 0, 0);
        }
    }

    public void drawAura(int xPos, int yPos) {
        // Flickers with frameCounter % 3. At 0 nothing is drawn, at 1 a full 30-by-30 circle is drawn
        // in color 0, and at 2 in 0xffffff.
        int flicker = GameMIDlet.frameCounter % 3;
        if (flicker>0)
        	Painter.drawArc((byte)2, xPos-15, yPos+15, 30, 30, 0, 360, true, 36, flicker == 1 ? 0 : 0xffffff, yPos + 20);
    }
}
