package com.brivero.firemapper.component.maps.event;

/**
 * When the shared maps are updated
 */
public class SharedMapsChangedEvent {
}
