/*
 * Wraps one file path and offers checked reads and writes of JSON, images and raw streams on top
 * of java.io. The constructors reject only a path that already exists as a directory, and
 * existence is tested again on each call. Write methods call createParentDirs before opening
 * output, so missing folders are made when needed. saveJson hands its work to one shared
 * background thread and writes through a temporary file, so it returns before the data reaches
 * disk. PF_Folder hands out these objects, and getFolder goes back from a file to its folder.
 */
package com.brivero.firemapper.component.map.json;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import com.brivero.firemapper.PF_Log;
import com.google.gson.JsonElement;
import com.google.gson.JsonParser;
import com.google.gson.internal.Streams;
import com.google.gson.stream.JsonWriter;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.util.Objects;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.ThreadFactory;

public class PF_File
{
	private final File _file;

	// Saves run one at a time, in the order they were requested.
	private static final ExecutorService SAVE_EXECUTOR = Executors.newSingleThreadExecutor(new ThreadFactory()
	{
		@Override
		public Thread newThread(Runnable runnable)
		{
			Thread savingThread = new Thread(runnable);
			savingThread.setName("SaveJsonFile");
			// The lowest priority lets background saves yield to other threads.
			savingThread.setPriority(Thread.MIN_PRIORITY);
			return savingThread;
		}
	});


	/**
	 * A path that does not exist yet is accepted, so the object can name a file that is created
	 * later.
	 */
	public PF_File(File file) throws IOException
	{
		if(file == null)
		{
			throw new IOException("File is NULL");
		}

		if(file.exists())
		{
			if(file.isDirectory())
			{
				throw new IOException("File is a folder");
			}
		}

		_file = file;
	}


	/**
	 * The name is appended to the app's private files directory as given, so a name containing "/"
	 * points into a subfolder.
	 */
	public PF_File(Context context, String fileName) throws IOException
	{
		if(fileName == null)
		{
			throw new IOException("FileName is NULL");
		}

		_file = new File(context.getFilesDir().getAbsolutePath() + "/" + fileName);

		if(_file.exists())
		{
			if(_file.isDirectory())
			{
				throw new IOException("File is a directory");
			}
		}
	}


	public String getPath()
	{
		return _file.getPath();
	}


	/**
	 * PF_Folder rejects the parent only if it exists as a regular file.
	 */
	public PF_Folder getFolder() throws IOException
	{
		return new PF_Folder(_file.getParentFile());
	}


	public boolean isReadonly()
	{
		return !_file.canWrite();
	}


	/**
	 * Unlike the write methods, this does not call createParentDirs, so the parent folder must
	 * already exist.
	 */
	public void create() throws IOException
	{
		if(!_file.exists())
		{
			if(!_file.createNewFile())
			{
				throw new IOException("Unable to create file!");
			}
		}
	}


	/**
	 * File.renameTo reports failure only through its boolean result, which is turned into an
	 * IOException here.
	 */
	public void moveTo(PF_File pf_destinationFile) throws IOException
	{
		if(!_file.renameTo(pf_destinationFile._file))
		{
			throw new IOException("Unable to move file!");
		}
	}


	/**
	 * Existence, type and non-zero length are checked first so that each failure gets a message
	 * naming the path. Parse errors are rethrown as IOException with the parser's message.
	 */
	public JsonElement readJson() throws IOException
	{
		if(_file == null)
		{
			throw new IOException("File is null");
		}

		if(!_file.exists())
		{
			throw new IOException("File does not exist\n\n" + _file.getAbsolutePath());
		}

		if(!_file.isFile())
		{
			throw new IOException("File is folder\n\n" + _file.getAbsolutePath());
		}

		if(_file.length() == 0)
		{
			throw new IOException("File is empty\n\n" + _file.getAbsolutePath());
		}

		JsonElement jsonElement = null;

		final InputStream is = new FileInputStream(_file);
		final InputStreamReader reader = new InputStreamReader(is);
		final BufferedReader bufferedReader = new BufferedReader(reader);

		try
		{
			jsonElement = JsonParser.parseReader(bufferedReader);
		}
		catch(Exception e)
		{
			throw new IOException("Unable to decode json in '" + _file.getAbsolutePath() + ". - (" + e.getMessage() + ")");
		}

		// Closing the InputStreamReader also closes the stream beneath it, so the second close has
		// nothing left to do.
		reader.close();
		is.close();

		return jsonElement;
	}


	/**
	 * Returns true only for an existing regular file; a directory at this path gives false.
	 */
	public boolean exists()
	{
		if(_file.exists())
		{
			return _file.isFile();
		}

		return false;
	}


	public String getName()
	{
		return _file.getName();
	}


	/**
	 * A missing file counts as success. The second exists check catches a delete that reported
	 * success while the file is still there.
	 */
	public void deleteFile() throws IOException
	{
		if(!_file.exists())
		{
			return;
		}

		if(!_file.delete())
		{
			throw new IOException("Unable to delete file");
		}
		else if(_file.exists())
		{
			throw new IOException("File still exists on file system");
		}
	}


	/**
	 * Decodes with default options. BitmapFactory returns null, rather than throwing, when the
	 * content is not a decodable image.
	 */
	public Bitmap readImage() throws IOException
	{
		if(!_file.exists())
		{
			throw new IOException("Image does not exist on disk");
		}

		if(!_file.isFile())
		{
			throw new IOException("Image is not a file on disk");
		}

		if(_file.length() == 0)
		{
			throw new IOException("Image file is empty");
		}

		final BitmapFactory.Options options = new BitmapFactory.Options();

		return BitmapFactory.decodeFile(_file.getAbsolutePath(), options);
	}


	/**
	 * Parent folders are made first so opening does not fail on a missing directory. The append
	 * flag chooses between extending and truncating the file.
	 */
	public FileWriter writer(boolean append) throws IOException
	{
		createParentDirs();
		return new FileWriter(_file, append);
	}


	/**
	 * Copies in 1024-byte chunks until read returns -1. The input stream is not closed here and
	 * stays the caller's to close.
	 */
	public void write(InputStream input) throws IOException
	{
		createParentDirs();

		FileOutputStream output = new FileOutputStream(_file);

		byte[] buffer = new byte[1024];
		int length;

		while((length = input.read(buffer)) != -1)
		{
			output.write(buffer, 0, length);
		}

		output.close();
	}


	public FileReader reader() throws IOException
	{
		return new FileReader(_file);
	}


	/**
	 * The call returns at once. Errors on the save thread are only logged, so the caller gets no
	 * signal that a save failed.
	 */
	public void saveJson(JsonElement jsonElement)
	{
		// Writes to a temporary file first, keeps the previous version as ".old", then renames the temporary file into place
		SAVE_EXECUTOR.execute(new Runnable()
		{
			@Override
			public void run()
			{
				File tempFile = null;
				try
				{
					createParentDirs();

					// The temp name adds the current milliseconds, for example "map.json.1234".
					// createNewFile returning false means a file with that name already exists.
					tempFile = new File(_file.getAbsolutePath() + "." + System.currentTimeMillis());

					if(!tempFile.createNewFile())
					{
						throw new Exception("Unable to Create Temporary File!");
					}

					FileOutputStream os = null;

					try
					{
						os = new FileOutputStream(tempFile);
						// Closing the JsonWriter flushes the JSON and closes the file stream under
						// it.
						JsonWriter writer = new JsonWriter(new OutputStreamWriter(os));

						Streams.write(jsonElement, writer);
						writer.close();
					}
					catch(Exception e)
					{
						if(os != null)
						{
							os.close();
						}
						throw new Exception("Json Writer Error" + e.getLocalizedMessage());
					}


					if(!tempFile.exists())
					{
						throw new IOException("No temporary file was saved");
					}

					try
					{
						// A failed backup is only logged, and the new version is still moved into
						// place.
						if(_file.exists())
						{
							if(!_file.renameTo(new File(_file.getAbsolutePath() + ".old")))
							{
								PF_Log.e(this, "Unable to rename backup old version." + _file.getAbsolutePath());
							}
						}
					}
					catch(Exception e)
					{
						PF_Log.e(this, "Unable to backup old version." + _file.getAbsolutePath(), e);
					}

					// Until this rename, the target path holds either the previous complete
					// version or nothing, never a half-written file.
					if(!tempFile.renameTo(_file.getAbsoluteFile()))
					{
						throw new IOException("Unable to rename file");
					}

					if(!_file.exists())
					{
						throw new IOException("No file was saved to filesystem");
					}
				}
				catch(Exception e)
				{
					PF_Log.e(this, "Write Error " + _file.getAbsolutePath(), e);
				}
			}
		});

	}


	/**
	 * The image is always JPEG at quality 100, whatever the file name says. Parent folders are
	 * made before the bitmap is checked.
	 */
	public void saveImage(Bitmap bitmap) throws IOException
	{
		createParentDirs();

		if(bitmap == null)
		{
			throw new IOException("Bitmap is NULL");
		}

		final FileOutputStream outputStream = new FileOutputStream(_file);
		bitmap.compress(Bitmap.CompressFormat.JPEG, 100, outputStream);
		outputStream.close();

		if(!_file.exists())
		{
			throw new IOException("No file was saved to filesystem");
		}
	}


	/**
	 * Does nothing when the file already exists. A path with no parent, such as a bare relative
	 * name, is an error.
	 */
	private void createParentDirs() throws IOException
	{
		if(_file.exists())
		{
			return;
		}

		final File folder = _file.getParentFile();

		if(folder == null)
		{
			throw new IOException("Unable to get folder. Folder is null!");
		}
		if(!folder.exists())
		{
			if(!folder.mkdirs())
			{
				throw new IOException("Unable to create folder. " + folder.getAbsolutePath());
			}
		}
	}


	public File getFile()
	{
		return _file;
	}


	/**
	 * Paths are compared as absolute strings without normalising, so "a/../b.json" and "b.json" in
	 * the same folder are not equal. hashCode uses the same string, so the two methods agree.
	 */
	@Override
	public boolean equals(Object o)
	{
		if(this == o)
		{
			return true;
		}
		if(o == null || getClass() != o.getClass())
		{
			return false;
		}
		PF_File that = (PF_File) o;
		return _file.getAbsolutePath().equals(that._file.getAbsolutePath());
	}


	@Override
	public int hashCode()
	{
		return Objects.hash(_file.getAbsolutePath());
	}
}
