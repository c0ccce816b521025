/*
 * Reads and writes one bundle file that holds up to 128 by 128 image tiles behind a fixed index.
 * The constructor opens an existing file and loads the maximum tile size and the index (8 bytes
 * per tile) into memory. hasTile and readTile answer from that in-memory copy and fetch tile bytes
 * through the file channel. On first use, writeTile creates the file with its header and an empty
 * index, then appends the tile data and updates the index entry both in memory and on disk. close
 * stores the file length in the header and releases the file.
 */
package com.brivero.firemapper.component.layer;

import android.util.Log;

import com.brivero.firemapper.PF_Log;
import com.brivero.firemapper.component.map.json.PF_File;

import java.io.IOException;
import java.io.RandomAccessFile;
import java.nio.ByteBuffer;
import java.nio.channels.FileChannel;

public class PF_Bundle
{
	private static final long M = 0x10000000000L;
	/**
	 * Index size: 128 times 128 entries of 8 bytes each, 131072 bytes in total.
	 */
	private static final int IDXSZ = 128 * 128 * 8;
	private static final int BSZ = 128;
	/**
	 * Number of tile slots in one bundle.
	 */
	private static final int BSZ2 = 128 * 128;

	private RandomAccessFile randomAccess;
	private PF_File _file;
	/**
	 * Largest tile size recorded, kept at header offset 0x08; readTile rejects any entry larger
	 * than this.
	 */
	private int currentMax = 0;

	/**
	 * In-memory copy of the on-disk index, which starts at file offset 0x40.
	 */
	private final byte[] _index = new byte[IDXSZ];
	/**
	 * Scratch buffer for little-endian int and long conversion, shared by every read and write
	 * helper.
	 */
	private final byte[] swap = new byte[8];
	private FileChannel _fileChannel;
	/**
	 * True when the file is on disk or has been created by writeTile; while false, reads report no
	 * tile.
	 */
	private boolean _bundleExists;

	public PF_Bundle(PF_File file) throws IOException
	{
		super();
		_file = file;
		_bundleExists = file.exists();
		if (_file.exists())
		{
			Log.i("PF_Bundle", "open bundle " + _file.getPath());
			if (file.isReadonly())
				randomAccess = new RandomAccessFile(file.getFile(), "r");
			else
				randomAccess = new RandomAccessFile(file.getFile(), "rw");
			_fileChannel = randomAccess.getChannel();
			// Header layout: the maximum tile size is at 0x08 and the index at 0x40.
			randomAccess.seek(0x08);
			currentMax = readInt();
			randomAccess.seek(0x40);
			randomAccess.read(_index, 0, IDXSZ);
		}
		else
		{
			Log.i("PF_Bundle", "missing bundle " + _file.getPath());
		}
	}

	public PF_File getFile()
	{
		return _file;
	}

	public boolean hasTile(int x, int y)
	{
		if (!_bundleExists)
			return false;
		// Tile coordinates wrap modulo 128, so x 130, y 1 maps to slot 1*128+2 = 130, at byte
		// 1040. Bytes 5 to 7 hold the size, and any nonzero byte means the tile exists.
		int i = (y % BSZ * BSZ +  x % BSZ) * 8;
		return (_index[i+5] != 0 || _index[i+6] != 0 || _index[i+7] != 0);
	}

	public byte[] readTile(int x, int y) throws IOException
	{
		if (!_bundleExists)
			return null;

		if  (randomAccess == null)
			throw new IOException("Bundle File is closed!");

		if (x < 0)
			throw new IOException ("Invalid Tile x:" + x);
		if (y < 0)
			throw new IOException ("Invalid Tile y:" + y);

		int i = (y % BSZ * BSZ +  x % BSZ) * 8;
		// The size is a 24-bit little-endian value; for example, the bytes 0x10 0x27 0x00 give
		// 10000.
		long size = ((_index[i + 5] & 0xFF)) + 
				       ((_index[i + 6] & 0xFF) << 8) + 
				       ((_index[i + 7] & 0xFF) << 16);

		// A zero size marks an empty slot and returns null rather than an error.
		if (size == 0)
			return null;
		if (size < 20)
			throw new IOException ("Tile Size too small! size:" + size);
		if (size > 2000000L)
			throw new IOException ("Tile Size is larger than 2MB! size:" + size);
		if (size > currentMax)
			throw new IOException ("Tile Size larger than current max! size:" + size);

		// The offset is a 40-bit little-endian value; the top two bytes are masked as long so that
		// their shifts do not overflow an int.
		long offset = ((_index[i + 0] & 0xFF)) + 
							 ((_index[i + 1] & 0xFF) << 8) +
							 ((_index[i + 2] & 0xFF) << 16) + 
							 ((_index[i + 3] & 0xFFL) << 24) +
							 ((_index[i + 4] & 0xFFL) << 32);
		if (offset < 0x40)
			throw new IOException ("Tile Offset too small! offset:" + offset);
				
		byte[] data = new byte[(int) size];
		ByteBuffer dataBuffer = ByteBuffer.wrap(data);
		// A positional channel read does not move the RandomAccessFile's file pointer.
		_fileChannel.read(dataBuffer, offset);

		// Only data starting with a PNG, JPEG or RIFF signature is returned; any other content
		// throws.
		if (data[0] == (byte) 0x89 && data[1] == 'P' && data[2] == 'N' && data[3] == 'G' && data[4] == 0x0D && data[5] == 0x0A && data[6] == 0x1A && data[7] == 0x0A)
		{
// PNG do nothing
		}
		else if (data[0] == (byte) 0xFF && data[1] == (byte) 0xD8 && data[2] == (byte) 0xFF)
		{
// JPG do nothing
		}
		else if (data[0] == 'R' && data[1] == 'I' && data[2] == 'F' && data[3] == 'F')
		{
// WEBP do nothing
		}
		else
			throw new IOException ("Invalid Tile Format!");

		return data;
	}

	public void writeTile(byte[] data, int x, int y) throws IOException
	{
		synchronized (this)
		{
			Log.i("PF_Bundle", "creating a new bundle " + _file.getPath());
			// Rejects tiles under 20 bytes, which matches readTile's lower limit.
			if (data.length < 20)
				throw new IOException ("Tile data is missing");

			if (!_bundleExists)
			{
				// On the first write, the header fields are written in order, totalling 64 bytes,
				// followed by the zeroed index, so the index lands at offset 64. The long at 0x18
				// is the file size, which close rewrites.
				_bundleExists = true;
				_file.getFolder().createFolder();
				if (_file.exists())
					throw new IOException ("Bundle already exists!");
				_file.create();
				randomAccess = new RandomAccessFile(_file.getFile(), "rw");
				_fileChannel = randomAccess.getChannel();

				writeInt(0x03);
				writeInt(BSZ2);
				writeInt(0); 								// Current maximum data entry size
				writeInt(5);

				writeLong(0);
				writeLong(BSZ2 * 8 + 64); 	// File size
				writeLong(40);
				writeInt(BSZ2 * 8 + 20);
				writeInt(3);
				writeInt(16);
				writeInt(BSZ2);
				writeInt(5);
				writeInt(BSZ2 * 8);
				currentMax = 0;
				randomAccess.write(_index);
			}
			if  (randomAccess == null)
				throw new IOException("Bundle File is closed!");

			int i = (y % BSZ * BSZ +  x % BSZ) * 8;
			// Each slot can be written only once; a second write to the same wrapped coordinates
			// throws.
			if (_index[i+5] != 0 || _index[i+6] != 0 || _index[i+7] != 0)
				throw new IOException ("Tile x:" + x + " y:" + y + " already exists in bundle!");

			int size = data.length;
			// Each tile is appended as a 4-byte length followed by its data; the index offset
			// points past the length, at the data itself.
			randomAccess.seek(randomAccess.length());
			writeInt(size);
			long offset = randomAccess.length();
			randomAccess.write(data);

			// A new maximum is written back to 0x08 at once, so a reopened file accepts the new
			// largest tile.
			if (currentMax < size) 
			{ 
				currentMax = size; 
				randomAccess.seek(0x08);
				writeInt(currentMax);
			}

			_index[i+0] = (byte) (offset & 0xFFL);
			_index[i+1] = (byte) (offset >> 8 & 0xFFL);
			_index[i+2] = (byte) (offset >> 16 & 0xFFL);
			_index[i+3] = (byte) (offset >> 24 & 0xFFL);
			_index[i+4] = (byte) (offset >> 32 & 0xFFL);
			_index[i+5] = (byte) (size & 0xFF);
			_index[i+6] = (byte) (size >> 8 & 0xFF);
			_index[i+7] = (byte) (size >> 16 & 0xFF);

			// Writes only this 8-byte entry at 64 + i, so the on-disk index matches memory after
			// each write.
			randomAccess.seek(64 + i);
			randomAccess.write(_index, i, 8);
		}
	}

	public void close()
	{
		synchronized (this)
		{
			Log.i("PF_Bundle", "close bundle " + _file);
			if (randomAccess != null)
			{
				try
				{
					// 0x18 is the file-size field written when the bundle was created.
					randomAccess.seek(0x18);
					writeLong(randomAccess.length());
				}
				catch(Exception ex)
				{
					PF_Log.e(this, "Unable to write offset!");
				}

				try
				{
					randomAccess.close();
				}
				catch(Exception ex)
				{
					PF_Log.e(this, "Unable to close file!");
				}
				randomAccess = null;
			}
			_fileChannel = null;
			_file = null;
		}
	}

	private int readInt() throws IOException
	{
		randomAccess.read(swap, 0, 4);
		// Assembles the bytes little-endian, so 01 00 00 00 reads as 1.
		return (swap[0] & 0xFF) + ((swap[1] & 0xFF) << 8) + ((swap[2] & 0xFF) << 16) + ((swap[3] & 0xFF) << 24);
	}

	private void writeLong(long value) throws IOException
	{
		swap[0] = (byte) (value & 0xFFL);
		swap[1] = (byte) (value >> 8 & 0xFFL);
		swap[2] = (byte) (value >> 16 & 0xFFL);
		swap[3] = (byte) (value >> 24 & 0xFFL);
		swap[4] = (byte) (value >> 32 & 0xFFL);
		swap[5] = (byte) (value >> 40 & 0xFFL);
		swap[6] = (byte) (value >> 48 & 0xFFL);
		swap[7] = (byte) (value >> 56 & 0xFFL);
		randomAccess.write(swap,0,8);
	}

	private void writeInt(int value) throws IOException
	{
		swap[0] = (byte) (value & 0xFF);
		swap[1] = (byte) (value >> 8 & 0xFF);
		swap[2] = (byte) (value >> 16 & 0xFF);
		swap[3] = (byte) (value >> 24 & 0xFF);
		randomAccess.write(swap,0,4);
	}
}
