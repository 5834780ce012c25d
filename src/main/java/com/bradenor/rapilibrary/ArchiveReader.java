/*
 * Reads an entire stream or URL into one little-endian buffer, checks an optional CRC16 trailer
 * and a header made of a magic word, a size and a version, then walks length-prefixed sections and
 * turns two block types into Entry records that copy their payload out of the buffer. Entry's
 * constructor reads from the shared buffer at its current position, so open must place that
 * position on a section's magic before building one. The query methods only see data after open
 * has run, and getNextArchive hands out entries in file order.
 */
package com.bradenor.rapilibrary;

import android.util.Log;

import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.nio.Buffer;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.ArrayList;
import java.util.Locale;

final class ArchiveReader {
	private final String tag = "Rubin";
	
	class Entry {
		int type;
		int flags;
		int hardwareId;
		int option;
		int checksum;
		int attributes;
		
		int revision;
		int dataOffset;

		int size;
		byte data[];
		
		int dataSize;
		
		/**
		 * Reads consecutive little-endian ints starting at the section's magic, so type receives
		 * the magic and flags receives the section length; only the 0xb10c00e1 type reads one more
		 * int.
		 */
		Entry() throws IOException {
			type = buffer.getInt();
			flags = buffer.getInt();
			hardwareId = buffer.getInt();
			option = buffer.getInt();
			
			checksum = buffer.getInt();
			attributes = buffer.getInt();
			
			revision = buffer.getInt();
			dataOffset = buffer.getInt();
			
			size = buffer.getInt();
			// The bound is written as capacity minus size so the sum cannot overflow: offset 100,
			// size 50 and capacity 120 give 100 > 70, which is rejected.
			if(dataOffset < 0 || size < 0 || dataOffset > buffer.capacity() - size)
				throw new IOException("rubin invalid pointer");
			
			data = new byte[size];
			
			// this entry type carries an extra length field
			if(type == 0xb10c00e1)
				dataSize = buffer.getInt();
			else
				dataSize = size;
			
			// dataOffset is absolute from the start of the file, not from the section.
			System.arraycopy(buffer.array(), dataOffset, data, 0, data.length);
		}
	}
	
	// API
	public int version = 0;
	
	/**
	 * open appends without clearing, so a second open adds to the entries already held.
	 */
	ArrayList<Entry> archives = new ArrayList<Entry>();
	
	/**
	 * The cursor for getNextArchive, which open never resets.
	 */
	int archiveIndex = 0;
	
	int totalSizeOf(int hardwareId) {
		int sum = 0;
		for(Entry entry : archives) {
			
			if(entry.hardwareId == hardwareId)
				sum+=entry.size;
		}
		return sum;
	}
	
	public int checkHardware(int hardwareId) {
		for(Entry entry : archives)
			if(entry.hardwareId == hardwareId)
				return 1;
		return 0;
	}
	
	String getVersionString() {
		// Top byte, next byte, then the low 16 bits: 0x0102000A gives "1.2.10".
		return String.format(Locale.ENGLISH, "%d.%d.%d", (version>>24)&0xff, (version>>16)&0xff, (version)&0xffff);
	}
	
	public Entry getNextArchive() {			
		// After the last entry, ArrayList.get throws IndexOutOfBoundsException.
		return archives.get(archiveIndex++);
	}
	
	public int getVersion() {
		return version;
	}
	
	int getStatus() {
		return 0;
	}
	
	private byte[] readAll(InputStream stream) throws IOException {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		
		byte[] buffer = new byte[4096];
		
		
		while(true) {
			int n = stream.read(buffer);
			// A read of zero bytes also ends the loop, not only end of stream.
			if(n <= 0)
				break;
			out.write(buffer, 0, n);
		}
		
		out.close();

		return out.toByteArray();
	}
	
	public int open(String url) throws IOException {
		try (InputStream stream = new URL(url).openStream()) {
			return open(stream);
		}
	}
	
	private ByteBuffer buffer;
	private DataInputStream input;
	
	public int open(InputStream stream) throws IOException {
		buffer = ByteBuffer.wrap(readAll(stream));
		buffer.order(ByteOrder.LITTLE_ENDIAN);
		
		// Twelve bytes hold the header's magic, size and version; the trailer reads also need
		// eight bytes.
		if(buffer.capacity() < 12)
			throw new IOException("rubin invalid header");
		
		int crc;
		int crcReported;
		
		// trailer: 8 bytes before the end a marker, 4 bytes before the end the checksum
		crc = buffer.getInt(buffer.capacity() - 8);
		crcReported = buffer.getInt(buffer.capacity() - 4);
		// The checksum is verified only when the marker is present, and it covers every byte
		// before the 8-byte trailer.
		if(crc == 0x0c5c0016) {
			crc = Crc16.compute(buffer.array(), 0, buffer.capacity() - 8);		
			if(crcReported != crc) 
			{
				Log.i(tag, "open: " +crcReported + " --- " + crc);
				throw new IOException("rubin crc invalid");
			}
		}
		int size;		
		int magic = buffer.getInt();
		size = buffer.getInt();
		int startHead = buffer.position();
		version = buffer.getInt();
		
		if(magic != 0xc0de0002)
			throw new IOException("rubin invalid header");
		
		// size counts from just after the size field, so jumping to startHead + size skips the
		// version and the rest of the header; the -8 keeps room for the first section's magic and
		// size.
		if(size < 0 || size > buffer.capacity() - startHead - 8)
			throw new IOException("rubin invalid pointer");
		
		((Buffer) buffer).position(startHead + size);
		
		for(;;) {
			magic = buffer.getInt();
			size = buffer.getInt();
			
			int end;
			
			if(size < 0 || size > buffer.capacity() - buffer.position())
				throw new IOException("rubin invalid pointer");
			
			end = buffer.position()+size;
			
			// A non-empty section must end before the last 8 bytes: capacity 100, position 20 and
			// size 80 pass the check above, but end 100 > 92 fails here.
			if(size != 0 && end > buffer.capacity() - 8)
				throw new IOException("rubin invalid pointer");
			
			// A zero-length section ends the walk.
			if(size == 0)
				break;
			
			// Stepping back 8 bytes lets Entry read the magic and length again as its first
			// fields; sections with unknown magic are only logged, then skipped.
			if(magic == 0xb10c0001) {
				((Buffer) buffer).position(buffer.position() - 8);
				archives.add(new Entry());
			} else if(magic == 0xb10c00e1) {
				((Buffer) buffer).position(buffer.position() - 8);
				archives.add(new Entry());
			} else if(magic == 0xb10c3e1a) {
				// known section, skipped
			} else {
				Log.e(tag, "invalid header: " + String.format("%x", magic));
			}
			
			((Buffer) buffer).position(end);
		}
		
		if(archives.size() == 0)
			throw new IOException("rubin empty archives");
		
		return 0;
	}

}
