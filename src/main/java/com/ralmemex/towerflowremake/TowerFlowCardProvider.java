/*
 * Reuses AndroidX FileProvider unchanged as a separate provider class with no body.
 */
package com.ralmemex.towerflowremake;

import androidx.core.content.FileProvider;

public final class TowerFlowCardProvider extends FileProvider {
}
