/*
 * Saves and restores one account's switches by Java serialization of the whole object. The file
 * path follows AppConfig.currentUser.account, so that user must be set before load or save.
 */
package com.obvovik.tt.model;

import com.obvovik.utils.StoragePaths;

import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.Serializable;

/*
 * The settings of one account, kept in documents/<account>/settings.dat
 */
public class Settings implements Serializable
{
	public boolean savePassword = true;
	public boolean autoLogin = true;
	public boolean gestureEnabled = false;
	public boolean soundEnabled = true;
	public boolean notifyEnabled = true;
	public boolean isFirstUse = true;

	private static Settings instance;

	public static Settings getInstance()
	{
		if (instance == null)
		{
			instance = new Settings();
		}
		return instance;
	}

	private static String path()
	{
		return StoragePaths.getDocumentFilePath(StoragePaths.SETTINGS_FILE, AppConfig.currentUser.account, true);
	}

	/**
	 * The settings saved for the current account, or the defaults.
	 */
	public Settings load()
	{
		// load returns a new object and leaves this one and the singleton unchanged; a missing,
		// unreadable or incompatible file gives the declared defaults.
		try (ObjectInputStream in = new ObjectInputStream(new FileInputStream(path())))
		{
			return (Settings) in.readObject();
		}
		catch (IOException | ClassNotFoundException e)
		{
			return new Settings();
		}
	}

	public void save()
	{
		// Overwrites the file with this object; a failed write only prints the trace, so the
		// caller gets no sign of it.
		try (ObjectOutputStream out = new ObjectOutputStream(new FileOutputStream(path())))
		{
			out.writeObject(this);
		}
		catch (IOException e)
		{
			e.printStackTrace();
		}
	}
}
