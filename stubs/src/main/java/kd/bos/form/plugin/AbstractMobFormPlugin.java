// Stand-in for the host platform: the base of a mobile form plug-in (as a form plug-in).
package kd.bos.form.plugin;

public abstract class AbstractMobFormPlugin extends AbstractFormPlugin {
}
