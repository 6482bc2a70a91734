/*
 * Plays sound clips described by rows of a byte table, each found by the id in its first column.
 * The constructor fills the table and then preloads the rows marked for preload. playSound finds a
 * row, stops sounds of lower priority, loads the clip if it is absent and plays it with a repeat
 * count taken from the row. Stopping releases clips that are not kept loaded, so they load again
 * on their next play. Type 8 rows load a ".mmf" resource and type 9 rows a ".mid" one, named after
 * the resource number.
 */
package unnamed;

import com.samsung.util.AudioClip;

public final class SoundManager {
	private byte[][] soundTable;
	/**
	 * Row index of the last requested sound, or -1 when its id was not found.
	 */
	private int currentSound;
	public AudioClip[] clips;

	public void preloadClips() {
		// Indexed the same way as soundTable; rows never preloaded stay null until played.
		this.clips = new AudioClip[this.soundTable.length];

		for (int index = 0; index < this.soundTable.length; ++index) {
			if (this.soundTable[index][2] == 1) {
				this.loadClip(index);
			}
		}

	}

	public void playSound(int soundId) {
		this.currentSound = this.findSoundIndex(soundId);
		if (this.currentSound < 0) {
			return;
		}

		for(int index = 0; index < this.clips.length; ++index) {
			// Row ids equal row positions, which this loop relies on when it passes a row index to
			// stopSound. Playing id 31 (priority 1) stops all priority-0 rows; playing a
			// priority-0 sound stops nothing.
			if (this.soundTable[index][8] < this.soundTable[this.currentSound][8]) {
				this.stopSound(index);
			}
		}

		// loadClip returns early when a clip is already present, so the branches differ only in
		// whether a load is tried.
		if (this.soundTable[this.currentSound][2] == 1) {
			this.playClip(this.currentSound);
		} else {
			this.loadClip(this.currentSound);
			this.playClip(this.currentSound);
		}

	}

	public void stopSound(int soundId) {
		int index = this.findSoundIndex(soundId);
		if (index < 0) {
			return;
		}

		this.stopClip(index);
	}

	public void stopAllSounds() {
		// Every row is stopped, so every clip not kept loaded is released as well.
		int index = this.soundTable.length;

		while(--index >= 0) {
			this.stopClip(index);
		}

	}

	private void stopClip(int index) {
		// Only types 8 and 9 hold clips; the null checks cover failed loads and released clips.
		switch(this.soundTable[index][4]) {
			case 8:
				if(this.clips[index] != null){this.clips[index].stop();}
				break;
			case 9:
				if(this.clips[index] != null){this.clips[index].stop();}
		}
		// A clip that is not kept loaded is released once it is stopped.
		if (this.soundTable[index][3] == 0) {
			this.clips[index] = null;
		}

	}

	private void loadClip(int index) {
		if (this.clips[index] != null) {
			return;
		}

        switch (this.soundTable[index][4]) {
            case 8:
                try {
                    // Row 28 (resource 30, type 8) loads "/30.mmf"; a failed load leaves the slot
                    // null, and later play and stop calls skip it.
                    this.clips[index] = new AudioClip(1, "/" + this.soundTable[index][1] + ".mmf");
                } catch (Exception e) {
                }

                break;
            case 9:
                try {
                    this.clips[index] = new AudioClip(1, "/" + this.soundTable[index][1] + ".mid");
                } catch (Exception e) {
                }
        }

	}

	private void playClip(int index) {
        switch (this.soundTable[index][4]) {
            case 9:
                if (this.clips[index] != null) {
                    // Column 5 sets repeats: negative passes -1, as row 31 does, 0 plays once, and
                    // n passes n + 1.
                    if (this.soundTable[index][5] < 0) {
                        this.clips[index].play(-1, 5);
                    } else if (this.soundTable[index][5] == 0) {
                        this.clips[index].play(1, 5);
                    } else {
                        this.clips[index].play(this.soundTable[index][5] + 1, 5);
                    }

                }
                break;
            case 8:
                if (this.clips[index] != null) {
                    if (this.soundTable[index][5] < 0) {
                        this.clips[index].play(-1, 5);
                    } else if (this.soundTable[index][5] == 0) {
                        this.clips[index].play(1, 5);
                    } else {
                        this.clips[index].play(this.soundTable[index][5] + 1, 5);
                    }

                }
                break;
        }

	}

	/**
	 * Linear search returning the first row with a matching id, or -1 when none matches.
	 */
	private int findSoundIndex(int soundId) {
		for(int index = 0; index < this.soundTable.length; ++index) {
			if (this.soundTable[index][0] == soundId) {
				return index;
			}
		}

		return -1;
	}

	public SoundManager() {
		// columns: id, resource number, preload, keep loaded, type, loop count, -, -, priority
		soundTable = new byte[][]{
				{0, 0, 0, 0, 8, 0, 0, 0, 0},
				{1, 1, 0, 0, 8, 0, 0, 0, 0},
				{2, 2, 0, 0, 8, 0, 0, 0, 0},
				{3, 3, 0, 0, 8, 0, 0, 0, 0},
				{4, 4, 0, 0, 8, 0, 0, 0, 0},
				{5, 5, 0, 0, 8, 0, 0, 0, 0},
				{6, 6, 0, 0, 8, 0, 0, 0, 0},
				{7, 7, 0, 0, 8, 0, 0, 0, 0},
				{8, 8, 0, 0, 8, 0, 0, 0, 0},
				{9, 9, 0, 0, 8, 0, 0, 0, 0},
				{10, 10, 0, 0, 8, 0, 0, 0, 0},
				{11, 11, 0, 0, 8, 0, 0, 0, 0},
				{12, 12, 0, 0, 8, 0, 0, 0, 0},
				{13, 13, 0, 0, 8, 0, 0, 0, 0},
				{14, 14, 0, 0, 8, 0, 0, 0, 0},
				{15, 15, 0, 0, 8, 0, 0, 0, 0},
				{16, 16, 0, 0, 8, 0, 0, 0, 0},
				{17, 17, 0, 0, 8, 0, 0, 0, 0},
				{18, 18, 0, 0, 8, 0, 0, 0, 0},
				{19, 19, 0, 0, 8, 0, 0, 0, 0},
				{20, 20, 0, 0, 8, 0, 0, 0, 0},
				{21, 21, 0, 0, 8, 0, 0, 0, 0},
				{22, 22, 0, 0, 8, 0, 0, 0, 0},
				{23, 23, 0, 0, 8, 0, 0, 0, 0},
				{24, 24, 0, 0, 8, 0, 0, 0, 0},
				{25, 25, 0, 0, 8, 0, 0, 0, 0},
				{26, 26, 0, 0, 8, 0, 0, 0, 0},
				{27, 27, 0, 0, 8, 0, 0, 0, 0},
				{28, 30, 1, 1, 8, 0, 0, 0, 0},
				{29, 31, 0, 0, 8, 0, 0, 0, 0},
				{30, 32, 0, 0, 8, 0, 0, 0, 0},
				{31, 33, 1, 1, 8, -1, 0, 0, 1}
		};
		// Must follow the table assignment, since preloading sizes the clip array from it.
		this.preloadClips();
	}
}
