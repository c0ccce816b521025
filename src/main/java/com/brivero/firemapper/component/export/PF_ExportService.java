/*
 * Runs one export action at a time on a background thread and reports its progress through the
 * PF_Bus event bus. The singleton holds the latest activity weakly. performExport refuses to start
 * without a live, non-finishing activity or while another action runs. Each status is stored and
 * posted as an ExportStatusEvent. When the action ends, with or without error, the state is
 * cleared and an event with null status and action is posted. produceExportStatusEvent gives the
 * current state to new subscribers.
 */
package com.brivero.firemapper.component.export;

import android.app.Activity;
import android.util.Log;
import android.widget.Toast;

import com.brivero.firemapper.FragmentBase;
import com.brivero.firemapper.PF_Bus;
import com.brivero.firemapper.PF_ErrorDialog;
import com.brivero.firemapper.PF_Log;
import com.brivero.firemapper.component.export.events.ExportStatusEvent;
import com.brivero.firemapper.component.map.object.PF_MapSet;
import com.brivero.firemapper.component.search.PF_Status;
import com.brivero.pocketfire.action.PF_ExportAction;
import com.brivero.pocketfire.action.PF_Listener;
import com.squareup.otto.Produce;

import java.lang.ref.WeakReference;

public class PF_ExportService {

  private static PF_ExportService EXPORT_SERVICE = null;

  private PF_ExportAction _action;
  private PF_Status _status;
  /**
   * Held weakly so the singleton does not keep a closed activity alive.
   */
  private WeakReference<Activity> _activity;

  public static PF_ExportService getInstance(final Activity activity) {
		if (EXPORT_SERVICE == null) {
			EXPORT_SERVICE = new PF_ExportService();
		}
    // Each call replaces the remembered activity with the caller's.
    EXPORT_SERVICE._activity = new WeakReference<>(activity);
    return EXPORT_SERVICE;
	}

	private PF_ExportService() {}

  private Activity getActivity() {
    if (_activity == null) {
      return null;
    }
    Activity activity = _activity.get();
    if (activity == null) {
      return null;
    }
    // A finishing activity counts as gone and the reference is dropped, so later lookups return
    // null until getInstance supplies a new one.
    if (activity.isFinishing()) {
      _activity = null;
      return null;
    }
    return activity;
  }

	public void performExport(final PF_ExportAction action, final PF_MapSet mapSet, final FragmentBase fragmentBase) {
	  final Activity activity = getActivity();
	  if (activity == null) {
	    return;
    }
		// A non-null action means an export is running; it is cleared only when the worker
		// finishes.
		if (_action != null) {
			PF_Log.e(this, "Export in Progress");
			Toast.makeText(activity, "Export is already in progress", Toast.LENGTH_LONG).show();
			return;
		}
		_action = action;
    Thread t = new Thread(new Runnable() {
      @Override
      public void run() {
        // The activity is looked up again on the worker, so it may be null if the caller finished
        // in the meantime.
        final Activity currentActivity = getActivity();
        try {
          final PF_Listener listener = new PF_Listener() {
            @Override
            public void onStatus(final PF_Status status) {
              Log.i("PF_ExportService", status.toString());
              // The latest status is kept so produceExportStatusEvent can report it.
              _status  = status;
              PF_Bus.post(new ExportStatusEvent(status, action));
            }
          };
          action.performAction(mapSet, currentActivity, fragmentBase, listener);
        } catch (Exception e) {
          PF_Log.e(this, e);
          PF_ErrorDialog.show(currentActivity, "Unable to Export Map", e);
        }
        // Cleared after both success and failure so a new export can start. The null event tells
        // subscribers that nothing is running.
        _action = null;
        _status = null;
        PF_Bus.post(new ExportStatusEvent(null, null));
      }
    });
    t.setPriority(Thread.MIN_PRIORITY);
    t.setName("PF_ExportService");
    t.start();
	}

  @Produce
  public ExportStatusEvent produceExportStatusEvent() {
    return new ExportStatusEvent(_status, _action);
  }

}
