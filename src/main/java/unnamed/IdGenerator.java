/*
 * Static id sources: int counters for requests and photos starting at 0 and for tasks at 1000,
 * strings joining a fresh random int with the current epoch milliseconds, and random UUID strings.
 */
package unnamed;

import java.util.Random;
import java.util.UUID;

public final class IdGenerator {


	/**
	 * Post-increment returns the value before advancing, so the first request id is 0; past
	 * Integer.MAX_VALUE a counter wraps to negative values.
	 */
	public static int nextRequestId() {
		return requestCounter++;
	}
	public static int nextTaskId() {
		return taskCounter++;
	}
	public static int nextPhotoId() {
		return photoCounter++;
	}
	/**
	 * The random part may be negative, so a result can begin with a minus sign before the
	 * underscore and the millisecond clock.
	 */
	public static String nextRandomId() {
		return new Random().nextInt() + "_" + System.currentTimeMillis();
	}
    public static String nextRandomKey() {
        return new Random().nextInt() + "_" + System.currentTimeMillis();
    }
    public static String nextRandomToken() {
        return new Random().nextInt() + "_" + System.currentTimeMillis();
    }
	public static String newUuid() {
	    UUID result = UUID.randomUUID();
	    return result.toString();
	}
	public static String newGuid() {
		UUID result = UUID.randomUUID();
		return result.toString();
	}
	public static String newUuidValue() {
		UUID result = UUID.randomUUID();
		return result.toString();
	}
    public static String newUuidKey() {
        UUID result = UUID.randomUUID();
        return result.toString();
    }
	private static int requestCounter = 0;
	private static int taskCounter = 1000;
	private static int photoCounter = 0;
}
