/*
 * Access-mode bit flags and their tests: bit 2 is read, bit 4 is write and bit 1 is auto-update,
 * so 3 means read with auto-update. ValidAM accepts only 2 to 5, so a value carrying option bit 32
 * fails it.
 */
package galrato.msl.datasocket;

public class DSAccessModes {
	public static final int cwdsRead = 2;

	public static final int cwdsReadAutoUpdate = 3;

	public static final int cwdsWrite = 4;

	public static final int cwdsWriteAutoUpdate = 5;

	static final int cwdsDontFollowLinks = 32;

	static final int cwdsAutoUpdateMask = 1;

	static final int cwdsRWModeMask = 6;

	static final int cwdsCoreModeMask = 15;

	static final int cwdsModeOptionMask = -16;

	/**
	 * 3 & 6 = 2, so the auto-update bit does not change this test.
	 */
	static final boolean ReadFromSourceAM(int am) {
		return ((am & cwdsRWModeMask) == cwdsRead);
	}

	static final boolean WriteFromSourceAM(int am) {
		return ((am & cwdsRWModeMask) == cwdsWrite);
	}

	static final boolean DontFollowLinksAM(int am) {
		return ((am & cwdsDontFollowLinks) != 0);
	}

	static final boolean AutoUpdateAM(int am) {
		return ((am & cwdsAutoUpdateMask) != 0);
	}

	static final boolean ValidAM(int am) {
		return ((am >= cwdsRead) && (am <= cwdsWriteAutoUpdate));
	}

	private DSAccessModes() {
	}
}
