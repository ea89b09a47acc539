package unnamed;

import java.io.DataInputStream;
import java.io.EOFException;
import java.io.IOException;

public final class Spacer extends Element {
	public Spacer() {
		this.addFlags(4096);
	}

	// Reads only the body length.
	public final void load(DataInputStream d) throws EOFException, IOException {
		// Only the length is consumed, so a non-empty body is left unread in the stream.
		d.readInt(); // Read body length.
	}
}
