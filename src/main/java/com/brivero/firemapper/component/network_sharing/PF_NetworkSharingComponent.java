/*
 * An empty component subclass that adds nothing to PF_Component.
 */
package com.brivero.firemapper.component.network_sharing;

import com.brivero.firemapper.component.PF_Component;

public class PF_NetworkSharingComponent extends PF_Component
{

}
