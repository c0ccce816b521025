package com.brivero.firemapper.component.sharing.event;

// This event triggers when state associated with sharing should be updated
public class SharingStateUpdated {
}
