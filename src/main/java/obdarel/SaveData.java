/*
 * Keeps one RMS record store in which each setting or best time is an int in big-endian bytes 0..3
 * of its own record. seek or create selects a record by setting the record field, and read and
 * write then act on that selection. open must run first.
 */
package obdarel;

import javax.microedition.rms.RecordStore;

/**
 * The game's one record store. Records 1..3 hold the best time of each difficulty, 5 the
 * difficulty, 6 sound effects and 7 music, each as a 4-byte int.
 */
class SaveData {

	RecordStore store;
	int record;

	public void open() {
		try {
			this.store = RecordStore.openRecordStore("obdarel", true);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	// Selects record n and tells whether it holds a value.
	public boolean seek(int n) {
		// The id is kept even when the record is missing, so a later create or write still targets
		// it.
		this.record = n;
		try {
			// A missing record throws and counts as empty, and so does a record shorter than 4
			// bytes.
			return this.store.getRecordSize(n) >= 4;
		} catch (Exception e) {
			return false;
		}
	}

	// The selected record's int, 0 when it has none.
	public int read() {
		// Checks again, so a result of 0 means either a stored 0 or no value.
		if (!this.seek(this.record))
			return 0;
		try {
			byte[] b = this.store.getRecord(this.record);
			return ((b[0] & 0xff) << 24) | ((b[1] & 0xff) << 16) | ((b[2] & 0xff) << 8) | (b[3] & 0xff);
		} catch (Exception e) {
			return 0;
		}
	}

	// Record ids are handed out in order, so every id up to n is added.
	public void create(int n) {
		try {
			// Record ids start at 1 and rise with each add, so this adds empty records until id n
			// exists. Ids that already exist are left alone.
			while (this.store.getNextRecordID() <= n) {
				this.store.addRecord(null, 0, 0);
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		this.record = n;
	}

	// Stores value at byte offset of the selected record.
	public void write(int value, int offset) {
		// The record is replaced whole with offset + 4 bytes, and the bytes before offset are
		// zero.
		byte[] b = new byte[offset + 4];
		b[offset] = (byte) (value >> 24);
		b[offset + 1] = (byte) (value >> 16);
		b[offset + 2] = (byte) (value >> 8);
		b[offset + 3] = (byte) value;
		try {
			this.store.setRecord(this.record, b, 0, b.length);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
}
