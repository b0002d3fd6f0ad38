/*
 * Callback interface that receives progress as a current step out of a total step count.
 */
package com.torbenix.hpatchz;

public interface EjoyHPatchZListener {
    public void onProgress(int curStep, int totalStep);
}
