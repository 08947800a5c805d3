/*
 * Callback that receives a pad's edited settings and follow-up action when the settings dialog
 * pauses.
 */
package jp.gr.java_conf.ken1.sampler1;

interface PadSettingsListener {
    void onPadSettingsFinished(int padNumber, String filePath, int playbackMode, int playbackStyle, int postAction,
                               float leftVolume, float rightVolume);
}
