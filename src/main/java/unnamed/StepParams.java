/*
 * Holds one step's settings: kind, weight, required, limit, trigger and retire mode, all final.
 * counter starts at 0 and is the only field that can change. Instances come from create or its two
 * shorthands. The public no-argument constructor instead sets every field to its type's minimum
 * value.
 */
package unnamed;

final class StepParams {
	public final byte kind;
	public final int weight;
	public int counter;
	public final int required;
	public final int limit;
	public final byte trigger;
	public final byte retireMode;
	
	/**
	 * Its counter of Integer.MIN_VALUE sets it apart from instances made by create, whose counter
	 * starts at 0.
	 */
	public StepParams() {
		this.kind = Byte.MIN_VALUE;
		this.weight = Integer.MIN_VALUE;
		this.counter = Integer.MIN_VALUE;
		this.required = Integer.MIN_VALUE;
		this.limit = Integer.MIN_VALUE;
		this.trigger = Byte.MIN_VALUE;
		this.retireMode = Byte.MIN_VALUE;
	}
	
	private StepParams(byte kind, int weight, int required, int limit, byte trigger, byte retireMode) {
		this.kind = kind;
		this.weight = weight;
		this.counter = 0;
		this.required = required;
		this.limit = limit;
		this.trigger = trigger;
		this.retireMode = retireMode;
	}
	
	public static StepParams create(byte kind, int weight, int required, int limit, byte trigger, byte retireMode) {
		return new StepParams(kind, weight, required, limit, trigger, retireMode);
	}
	
	public static StepParams createOnce(byte kind, int weight, byte trigger) {
		// Required 0 and limit 1, with retire mode 2: gone after one.
		return StepParams.create(kind, weight, 0, 1, trigger, (byte) 2);
	}
	
	public static StepParams createSimple(byte kind, int weight) {
		// A limit of Integer.MAX_VALUE is never reached. Trigger and retire mode are zero.
		return StepParams.create(kind, weight, 0, Integer.MAX_VALUE, (byte) 0, (byte) 0);
	}
}
