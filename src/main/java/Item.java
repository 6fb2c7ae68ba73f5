/**
 * Holds one item's fixed stats; the constructor takes every value as an int and narrows it into
 * the byte or short field of the same role.
 */
public class Item {
	public byte type;
	public String name;
	public String description;
	public byte category;
	public short price;
	public short attack;
	public short defense;
	public short maxHealth;
	public short heal;
	public byte quality;
	public short duration;
	/**
	 * These are the values for the type field, set from the type argument.
	 */
	public static final byte TYPE_0 = 0;
	public static final byte TYPE_1 = 1;
	public static final byte TYPE_2 = 2;
	public static final byte TYPE_3 = 3;
	public static final byte TYPE_4 = 4;
	public static final byte TYPE_5 = 5;

	public Item(int type, String name, String description, int category, int price, int quality, int attack, int defense,
			int maxHealth, int heal, int duration) {
		// The casts keep only the low bits: a price of 40000 becomes -25536 as a short and a
		// quality of 200 becomes -56 as a byte, so callers must pass values within each field's
		// range.
		this.type = (byte) type;
		this.name = name;
		this.description = description;
		this.category = (byte) category;
		this.price = (short) price;
		this.quality = (byte) quality;
		this.attack = (short) attack;
		this.defense = (short) defense;
		this.maxHealth = (short) maxHealth;
		this.heal = (short) heal;
		this.duration = (short) duration;
	}
}
