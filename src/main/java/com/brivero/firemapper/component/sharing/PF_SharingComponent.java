package com.brivero.firemapper.component.sharing;

import android.app.Activity;
import android.content.Context;
import android.util.Log;

import com.brivero.firemapper.PF_Log;
import com.brivero.firemapper.addons.PF_ActivityAddon;
import com.brivero.firemapper.addons.PF_MapSetAddon;
import com.brivero.firemapper.addons.PF_OrganisationAddon;
import com.brivero.firemapper.addons.PF_ShareMapAddon;
import com.brivero.firemapper.addons.PF_SharingAddon;
import com.brivero.firemapper.component.PF_Component;
import com.brivero.firemapper.component.PF_ComponentManager;
import com.brivero.firemapper.component.map.object.PF_MapSet;
import com.brivero.firemapper.component.organisation.PF_ConfigFile;
import com.brivero.firemapper.component.organisation.PF_OrganisationService;
import com.brivero.firemapper.component.sync_layers.PF_SyncConfig;

import java.util.Timer;
import java.util.TimerTask;

/**
 * <pre>
 *     Activity.onResume -&gt; onActivityResume -&gt; onUpdateState -&gt; onJoinSharedMap()
 *     Activity.onPause -&gt; onActivityPause -&gt; {timer} -&gt; onUpdateState -&gt; onLeaveSharedMap()
 *     mapSet.isSharing -&gt; onMapSetChange -&gt; onUpdateState -&gt; onJoinSharedMap()
 *     organisation.changed -&gt; onOrganisationChanged -&gt; onUpdateState -&gt; onJoinSharedMap()
 *     share map -&gt; onShareMap -&gt; onUpdateState -&gt; onJoinSharedMap()
 * </pre>
 *
 * MapSet provides current sharing map (if it is to be shared).
 * Organisation service provides the app features and the sync server config.
 */
public class PF_SharingComponent extends PF_Component
		implements PF_MapSetAddon, PF_ActivityAddon, PF_OrganisationAddon, PF_ShareMapAddon
{
	/**
	 * Last sharing state sent to addons; join and leave fire only when this changes.
	 */
	private boolean _isSharing = false;
	private boolean _appActive = false;
	private PF_MapSet _mapSet = null;
	private java.util.Timer _inactiveTimer = null;

	public boolean isSharing()
	{
		return _isSharing;
	}

	@Override
	public void onOrganisationChanged(Context context, PF_ConfigFile file)
	{
		onUpdateState(context);
	}

	@Override
	public void onShareMap(Context context)
	{
		onUpdateState(context);
	}

	/**
	 * Sharing continues for 30 seconds after a pause; a resume within that time cancels the timer,
	 * so brief switches away never leave the shared map.
	 */
	@Override
	public void onActivityPause(Activity activity)
	{
		_appActive = false;

		// Stopping sharing is delayed by 30 seconds in case the activity is resumed
		if(_inactiveTimer == null)
		{
			_inactiveTimer = new java.util.Timer();
			_inactiveTimer.schedule(new java.util.TimerTask()
			{
				@Override
				public void run()
				{
					// Runs on the timer thread, not the UI thread, which is why onUpdateState
					// synchronizes.
					onUpdateState(activity);
				}
			}, 30_000);
		}
	}

	@Override
	public void onActivityResume(Activity activity)
	{
		// Set before onUpdateState so that the resume is counted in the new state.
		_appActive = true;
		if(_inactiveTimer != null)
		{
			_inactiveTimer.cancel();
			_inactiveTimer = null;
		}

		onUpdateState(activity);
	}

	@Override
	public void onMapSetChange(Context context, PF_MapSet set)
	{
		_mapSet = set;
		onUpdateState(context);
	}

	/**
	 * Works out whether sharing should be active and tells every PF_SharingAddon on each
	 * transition. Sharing needs all of these: a resumed activity, a map set marked for sharing,
	 * the syncLayers feature, and a sync server config.
	 */
	private void onUpdateState(Context context)
	{
		synchronized(this)
		{
			final boolean activityResumed = _appActive;
			final boolean isSharing = activityResumed
					&& _mapSet != null
					&& _mapSet.isSharing()
					&& PF_OrganisationService.getInstance(context).getAppFeatures().syncLayers()
					&& PF_OrganisationService.getInstance(context).getConfigFile().syncServer != null;

			// No change means no addon calls, so repeated triggers do not join or leave twice.
			if (_isSharing == isSharing)
				return;

			_isSharing = isSharing;

			final PF_SharingAddon[] addons = PF_ComponentManager.getAddons(PF_SharingAddon.class);
			final PF_SyncConfig syncConfig = PF_OrganisationService.getInstance(context).getConfigFile().syncServer;

			try
			{
				if (isSharing)
				{
					android.util.Log.i("PF_SharingComponent", "onJoinSharedMap");
					// Each addon is wrapped in its own try, so one failure does not stop the
					// others from being told.
					for(PF_SharingAddon addon : addons)
						try { addon.onJoinSharedMap(context, _mapSet, syncConfig); } catch(Exception ex) { PF_Log.e(this, ex); }
				}
				else
				{
					android.util.Log.i("PF_SharingComponent", "onLeaveSharedMap");
					for(PF_SharingAddon addon : addons)
						try { addon.onLeaveSharedMap(context); } catch(Exception ex) { PF_Log.e(this, ex); }
				}
			}
			catch(Exception ex)
			{
				PF_Log.e(this, ex);
			}
		}
	}
}
