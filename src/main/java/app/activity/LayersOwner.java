/*
 * Holds one no-argument callback that an implementing screen receives and answers.
 */
package app.activity;

/**
 * The side that shows the layers LayersBackup works on: told when layers were loaded from a file.
 */
public interface LayersOwner {
    void onLayersLoaded();
}
