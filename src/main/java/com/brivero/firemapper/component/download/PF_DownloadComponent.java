/*
 * Declares an empty component in the download package, adding nothing to its base.
 */
package com.brivero.firemapper.component.download;

import com.brivero.firemapper.component.PF_Component;

public class PF_DownloadComponent extends PF_Component {

}
