package com.brivero.firemapper.component.maps.event;

/**
 * When the Private/My Maps are loaded or changed
 */
public class PrivateMapsChangedEvent {
}
