/**
 * Base for game actors. Subclasses supply per-frame update, draw, and animation and state
 * handling through the abstract methods.
 */
public abstract class Character {
	public String name;
	public int attack;
	public int defense;
	public int health;
	public int maxHealth;
	/**
	 * level, gold and the other short stats hold only -32768 to 32767, so a cast of 40000 into one
	 * of them stores -25536.
	 */
	public short level;
	public int exp;
	public short gold;
	public short agility;
	public short armor;
	public short hitChance;
	public short attackPower;
	public short moveSpeed;
	public int posX;
	public int posY;
	public int width;
	public int height;
	public byte facing;
	public int frame;
	public int frameCount;
	public int drawX;
	public int counter;
	public int score;
	public byte dropRate;
	public byte kind;
	public byte team;
	public short range;
	public int drawY;
	public short attackRange;
	public short radius;
	public short trigger;
	public short cost;
	public short ammo;
	public short delay;
	public short cooldown;
	public short mana;
	public byte[] data;
	public byte phase;
	public byte action;
	public byte flag;
	public int timer;
	/**
	 * The ANIM_ codes skip 11 and 19 to 22, so code cannot treat them as one contiguous range that
	 * starts at ANIM_IDLE.
	 */
	public static final byte ANIM_IDLE = 8;
	public static final byte ANIM_WALK = 9;
	public static final byte ANIM_JUMP = 10;
	public static final byte ANIM_FALL = 12;
	public static final byte ANIM_HURT = 13;
	public static final byte ANIM_ATTACK = 14;
	public static final byte ANIM_ATTACK2 = 15;
	public static final byte ANIM_ATTACK3 = 16;
	public static final byte ANIM_SKILL = 17;
	public static final byte ANIM_SKILL2 = 18;
	public static final byte ANIM_SKILL3 = 23;
	public static final byte ANIM_SKILL4 = 24;
	public short spriteId;
	public short sound;
	public short luck;
	/**
	 * state has package access, unlike every other field here, and the code shown never reads or
	 * writes it.
	 */
	int state;

	public abstract void update();

	public abstract void draw();

	public abstract void setAnimation(byte animation);

	public abstract void handleState(byte state);
}
