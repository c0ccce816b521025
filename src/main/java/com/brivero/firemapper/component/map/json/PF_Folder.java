/*
 * Wraps a directory path and lets callers walk it. It hands out PF_File and PF_Folder objects for
 * its entries, lists contents, deletes trees recursively and totals file sizes. As with PF_File,
 * the constructors reject only a path that exists with the wrong type, so a folder can be named
 * before createFolder makes it. getFile keeps names inside this folder by comparing normalised
 * paths, and getDirSize does not follow symbolic links.
 */
package com.brivero.firemapper.component.map.json;

import android.content.Context;

import java.io.File;
import java.io.FileFilter;
import java.io.IOException;

public class PF_Folder
{
	private final File _folder;


	public PF_Folder(String folderPath) throws IOException
	{
		this(new File(folderPath));
	}


	/**
	 * An existing regular file is rejected; a path that does not exist yet is accepted.
	 */
	public PF_Folder(File folder) throws IOException
	{
		if(folder.exists())
		{
			if(folder.isFile())
			{
				throw new IOException("Folder is a file");
			}
		}

		_folder = folder;
	}


	/**
	 * folderName is appended to the app's private files directory, the same way PF_File builds its
	 * paths.
	 */
	public PF_Folder(Context context, String folderName) throws IOException
	{
		_folder = new File(context.getFilesDir().getAbsolutePath() + "/" + folderName);

		if(_folder.exists())
		{
			if(_folder.isFile())
			{
				throw new IOException("Folder is a file");
			}
		}
	}


	/**
	 * mkdirs also creates missing ancestors. The second exists check guards against success being
	 * reported while no folder appears.
	 */
	public void createFolder() throws IOException
	{
		if(!_folder.exists())
		{
			if(!_folder.mkdirs())
			{
				throw new IOException("Unable to create folder. " + _folder.getAbsolutePath());
			}

			if(!_folder.exists())
			{
				throw new IOException("New folder does not exist. " + _folder.getAbsolutePath());
			}
		}
	}


	public boolean exists()
	{
		if(_folder.exists())
		{
			return _folder.isDirectory();
		}

		return false;
	}


	/**
	 * A missing folder counts as success. The final exists check confirms that deleteDir really
	 * removed the tree.
	 */
	public void deleteFolder() throws IOException
	{
		if(!_folder.exists())
		{
			return;
		}

		if(_folder.exists())
		{
			if(!_folder.isDirectory())
			{
				throw new IOException("Unable to delete, Folder is not a directory.");
			}
		}

		deleteDir(_folder);

		if(_folder.exists())
		{
			throw new IOException("Unable to delete, Folder still exists on file system.");
		}
	}


	/**
	 * Sums the lengths of regular files beneath the folder, and gives 0 when the folder is
	 * missing.
	 */
	public long getSize()
	{
		return getDirSize(_folder);
	}


	public String getName()
	{
		return _folder.getName();
	}


	public boolean isReadonly()
	{
		return !_folder.canWrite();
	}


	/**
	 * Rejects empty names, absolute names and any "../" segment, then checks the normalised path
	 * as a second guard. For example, folder /data/maps with "a/b.json" normalises to
	 * /data/maps/a/b.json, which starts with /data/maps/ and passes.
	 */
	public PF_File getFile(String filePath) throws IOException
	{
		if(filePath.length() == 0)
		{
			throw new IOException("File Name is Empty!");
		}

		if(filePath.startsWith("/"))
		{
			throw new IOException("File Name starts with /!");
		}

		if(filePath.contains("../"))
		{
			throw new IOException("File Name contains relative path! " + filePath);
		}

		File folder = new File(_folder.getAbsolutePath() + "/" + filePath);
		// Compare the normalised path with this folder's path so parent references are caught.
		String parentPath = _folder.getAbsoluteFile().toURI().normalize().getPath();
		// Without the trailing slash, a sibling such as /data/maps2 would also start with
		// /data/maps.
		if(!parentPath.endsWith("/"))
		{
			parentPath += "/";
		}
		if(!folder.getAbsoluteFile().toURI().normalize().getPath().startsWith(parentPath))
		{
			throw new IOException("File is outside of parent folder! " + filePath);
		}

		return new PF_File(folder);
	}


	/**
	 * Rejects empty names, names starting with "/" and names containing "../", then wraps the
	 * joined path.
	 */
	public PF_Folder getFolder(String folderPath) throws IOException
	{
		if(folderPath.length() == 0)
		{
			throw new IOException("Folder Name is Empty!");
		}

		if(folderPath.startsWith("/"))
		{
			throw new IOException("Folder Path starts with /!");
		}

		if(folderPath.contains("../"))
		{
			throw new IOException("Folder Path contains relative path! " + folderPath);
		}

		File folder = new File(_folder.getAbsolutePath() + "/" + folderPath);

		return new PF_Folder(folder);
	}


	public String getPath()
	{
		return _folder.getAbsolutePath();
	}


	/**
	 * Returns null, not an empty array, when the folder is missing or cannot be listed. A
	 * subfolder among the entries makes the PF_File constructor throw, and that IOException fails
	 * the whole call.
	 */
	public PF_File[] getFiles() throws IOException
	{
		if(!_folder.exists())
		{
			return null;
		}

		File[] files = _folder.listFiles();
		if(files == null)
		{
			return null;
		}

		PF_File[] listFiles = new PF_File[files.length];

		for(int i = 0; i < files.length; i++)
		{
			listFiles[i] = new PF_File(files[i]);
		}

		return listFiles;
	}


	/**
	 * Works like getFiles but applies the filter first. A filter that accepts only regular files
	 * keeps subfolders from triggering the PF_File exception.
	 */
	public PF_File[] getFiles(FileFilter filter) throws IOException
	{
		if(!_folder.exists())
		{
			return null;
		}

		File[] files = _folder.listFiles(filter);
		if(files == null)
		{
			return null;
		}

		PF_File[] listFiles = new PF_File[files.length];

		for(int i = 0; i < files.length; i++)
		{
			listFiles[i] = new PF_File(files[i]);
		}

		return listFiles;
	}


	/**
	 * Unlike getFiles, this returns an empty array when the folder is missing or cannot be listed.
	 */
	public PF_Folder[] getFolders() throws IOException
	{
		if(!_folder.exists())
		{
			return new PF_Folder[0];
		}

		File[] files = _folder.listFiles(new FileFilter()
		{
			@Override
			public boolean accept(File file)
			{
				return file.isDirectory();
			}
		});

		if(files == null)
		{
			return new PF_Folder[0];
		}

		PF_Folder[] listFiles = new PF_Folder[files.length];

		for(int i = 0; i < files.length; i++)
		{
			listFiles[i] = new PF_Folder(files[i]);
		}

		return listFiles;
	}


	public File toFile()
	{
		return _folder;
	}


	/**
	 * Deletes depth first: files go, subfolders are recursed into, and then the emptied folder is
	 * removed. A plain file passed in is left untouched.
	 */
	private static void deleteDir(File file) throws IOException
	{
		if(file.isDirectory())
		{
			String[] children = file.list();
			for(String child : children)
			{
				File childFile = new File(file, child);
				if(childFile.isDirectory())
				{
					deleteDir(childFile);
				}
				else
				{
					if(!childFile.delete())
					{
						throw new IOException("Unable to delete the file: " + childFile.getName());
					}
				}
			}
			if(!file.delete())
			{
				throw new IOException("Unable to delete folder: " + file.getName());
			}
			else if(file.exists())
			{
				throw new IOException("Folder was not deleted: " + file.getName());
			}
		}
	}


	private static boolean isValidDir(File dir)
	{
		return dir != null && dir.exists() && dir.isDirectory();
	}


	/**
	 * Only the parent is canonicalised, so the last path segment stays as named. If that segment's
	 * own canonical form then differs from its absolute form, it resolves somewhere else, which
	 * means it is a link.
	 */
	public static boolean isSymlink(File filePath) throws IOException
	{
		File parentDir = filePath.getParentFile();
		File canon;
		if(parentDir == null)
		{
			canon = filePath;
		}
		else
		{
			File canonDir = parentDir.getCanonicalFile();
			canon = new File(canonDir, filePath.getName());
		}
		return !canon.getCanonicalFile().equals(canon.getAbsoluteFile());
	}


	public static long getDirSize(File dir)
	{
		if(!isValidDir(dir))
		{
			return 0;
		}

		long size = 0;
		File[] files = dir.listFiles();
		if(files == null)
		{
			return 0;
		}

		for(File file : files)
		{

			long fileLength;
			if(file.isFile())
			{
				fileLength = file.length();
			}
			else
			{
				// Symbolic links are skipped so linked folders are not counted or followed
				try
				{
					if(isSymlink(file))
					{
						continue;
					}

				}
				catch(IOException e)
				{
					// An entry whose path cannot be canonicalised is skipped instead of failing
					// the whole total.
					continue;
				}
				// Real subfolders are recursed into. Any other non-file entry that is not a link
				// adds 0, because isValidDir rejects it.
				fileLength = getDirSize(file);
			}
			size += fileLength;
		}
		return size;
	}

}
