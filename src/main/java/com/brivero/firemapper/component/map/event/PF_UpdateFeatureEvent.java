/*
 * Carries a list of map features as an event; the constructor stores the given list reference and
 * the getter returns it.
 */
package com.brivero.firemapper.component.map.event;

import com.brivero.firemapper.component.map.object.PF_MapFeature;

import java.util.List;

public class PF_UpdateFeatureEvent
{
	private final List<PF_MapFeature> features;


	public PF_UpdateFeatureEvent(List<PF_MapFeature> features)
	{
		this.features = features;
	}


	public List<PF_MapFeature> getFeatures()
	{
		return features;
	}
}
