package unnamed;

final class StepParams {
	public final byte level;
	public final int weight;
	public int counter;
	public final int startTick;
	public final int endTick;
	public final byte hue;
	public final byte phase;
	
	/**
	 * Every field holds its type's minimum as a sentinel value.
	 */
	public StepParams() {
		this.level = Byte.MIN_VALUE;
		this.weight = Integer.MIN_VALUE;
		this.counter = Integer.MIN_VALUE;
		this.startTick = Integer.MIN_VALUE;
		this.endTick = Integer.MIN_VALUE;
		this.hue = Byte.MIN_VALUE;
		this.phase = Byte.MIN_VALUE;
	}
	
	private StepParams(byte level, int weight, int startTick, int endTick, byte hue, byte phase) {
		this.level = level;
		this.weight = weight;
		// counter always starts at zero here. It is the only field that can change after
		// construction.
		this.counter = 0;
		this.startTick = startTick;
		this.endTick = endTick;
		this.hue = hue;
		this.phase = phase;
	}
	
	public static StepParams create(byte level, int weight, int startTick, int endTick, byte hue, byte phase) {
		return new StepParams(level, weight, startTick, endTick, hue, phase);
	}
	
	public static StepParams createWithPhase(byte level, int weight, byte hue) {
		// Covers ticks 0 to 1, with phase fixed at 2.
		return StepParams.create(level, weight, 0, 1, hue, (byte) 2);
	}
	
	public static StepParams createSimple(byte level, int weight) {
		// An endTick of Integer.MAX_VALUE leaves the span open-ended. Hue and phase are zero.
		return StepParams.create(level, weight, 0, Integer.MAX_VALUE, (byte) 0, (byte) 0);
	}
}
