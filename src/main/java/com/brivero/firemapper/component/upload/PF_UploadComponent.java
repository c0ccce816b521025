/*
 * Supplies one lazily built, cached feature button that queues a single map feature for upload. It
 * is enabled only for map features when the organisation allows uploads, the feature reports it
 * can be uploaded and at least one upload addon accepts it. A click hands the feature to the
 * upload service, which sends it on its own background thread.
 */
package com.brivero.firemapper.component.upload;

import android.app.Activity;
import android.content.Context;

import com.brivero.firemapper.R;
import com.brivero.firemapper.addons.PF_FeatureButtonAddon;
import com.brivero.firemapper.component.PF_Component;
import com.brivero.firemapper.component.PF_FeatureButton;
import com.brivero.firemapper.component.map.object.PF_Feature;
import com.brivero.firemapper.component.map.object.PF_MapFeature;
import com.brivero.firemapper.component.organisation.PF_OrganisationService;

import java.util.Collections;

/**
 * Add Upload FeatureAction to Map feature context menu and toolbar.
 */
public class PF_UploadComponent extends PF_Component implements PF_FeatureButtonAddon {
	private PF_FeatureButton _uploadButton = null;

	@Override
	public PF_FeatureButton featureButton() {
		if (_uploadButton == null)
			_uploadButton = new PF_FeatureButton() {
				@Override
				public int getOrder() {
					return 100;
				}

				@Override
				public int getMenuDrawable(Context c, PF_Feature f) {
					return R.drawable.upload_item;
				}

				@Override
				public int getButtonDrawable(Context c, PF_Feature f) {
					return R.drawable.upload_selector;
				}

				@Override
				public boolean isButtonEnabled(Context c, PF_Feature f) {
					if(!(f instanceof PF_MapFeature))
						return false;
					if(!PF_OrganisationService.getInstance(c).getAppFeatures().uploadFeature())
						return false;

					PF_MapFeature feature = (PF_MapFeature)f;
					if(!feature.canUpload())
						return false;

					// The service asks each upload addon in turn, and any single addon accepting
					// this one-element set enables the button.
					return PF_UploadService.getInstance(c).canUploadFeatures(Collections.singleton(feature));
				}

				@Override
				public void onClick(Activity a, PF_Feature f) {
					// The cast relies on isButtonEnabled having already rejected anything that is
					// not a map feature.
					PF_UploadService.getInstance(a).uploadFeatures(Collections.singleton((PF_MapFeature)f));
				}

				@Override
				public String getText(Context c, PF_Feature f) {
					return "Upload " + f.getTitle(false);
				}

			};
		return _uploadButton;
	}

}
