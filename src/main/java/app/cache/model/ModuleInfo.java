/*
 * Plain public-field record, one per module; ModuleAdapter shows name on its row.
 */
package app.cache.model;

/**
 * One module of assets/config.json: its name (the zip that installs it) and zipName (its preview
 * image).
 */
public class ModuleInfo {
    public String name;
    public String zipName;
}
