/*
 * Creates the conversion plug-ins a rule names and passes each event to all of them, in order.
 */
package kd.bos.service.botp.convert.plugin;

import java.util.ArrayList;
import java.util.List;

import kd.bos.entity.botp.plugin.AbstractConvertPlugIn;
import kd.bos.entity.botp.plugin.args.AfterCreateLinkEventArgs;
import kd.bos.entity.botp.plugin.args.AfterFieldMappingEventArgs;
import kd.bos.entity.botp.plugin.args.AfterGetSourceDataEventArgs;
import kd.bos.entity.botp.plugin.args.BeforeCreateLinkEventArgs;
import kd.bos.entity.botp.plugin.args.BeforeGetSourceDataEventArgs;
import kd.bos.exception.KDBizException;

public class ConvertPlugInProxy {
    /**
     * Kept in the order of the class names given, which is also the order every event reaches
     * them.
     */
    private final List<AbstractConvertPlugIn> plugIns = new ArrayList<>();

    /**
     * Each name must load as a class with a no-argument constructor; a class that is not an
     * AbstractConvertPlugIn fails the cast with a ClassCastException, which is not caught here. A
     * name listed twice gives two separate instances.
     */
    public ConvertPlugInProxy(List<String> plugInClassNames) {
        for (String className : plugInClassNames) {
            try {
                plugIns.add((AbstractConvertPlugIn) Class.forName(className).getDeclaredConstructor().newInstance());
            } catch (ReflectiveOperationException e) {
                // Any reflective failure (class not found, no such constructor, constructor not
                // accessible or throwing) stops construction, so no proxy is built and later names
                // are not tried.
                throw new KDBizException("cannot create conversion plug-in " + className + ": " + e);
            }
        }
    }

    /**
     * All plug-ins receive the same args object, so a change made by one is seen by the next; an
     * exception from one skips the rest.
     */
    public void fireBeforeGetSourceData(BeforeGetSourceDataEventArgs e) {
        plugIns.forEach(p -> p.beforeGetSourceData(e));
    }

    public void fireAfterGetSourceData(AfterGetSourceDataEventArgs e) {
        plugIns.forEach(p -> p.afterGetSourceData(e));
    }

    public void fireAfterFieldMapping(AfterFieldMappingEventArgs e) {
        plugIns.forEach(p -> p.afterFieldMapping(e));
    }

    public void fireBeforeCreateLink(BeforeCreateLinkEventArgs e) {
        plugIns.forEach(p -> p.beforeCreateLink(e));
    }

    public void fireAfterCreateLink(AfterCreateLinkEventArgs e) {
        plugIns.forEach(p -> p.afterCreateLink(e));
    }
}
