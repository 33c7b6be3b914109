// Stand-in for the platform: the base of conversion plug-ins; each event does nothing unless overridden.
package kd.bos.entity.botp.plugin;

import kd.bos.entity.botp.plugin.args.AfterCreateLinkEventArgs;
import kd.bos.entity.botp.plugin.args.AfterFieldMappingEventArgs;
import kd.bos.entity.botp.plugin.args.AfterGetSourceDataEventArgs;
import kd.bos.entity.botp.plugin.args.BeforeCreateLinkEventArgs;
import kd.bos.entity.botp.plugin.args.BeforeGetSourceDataEventArgs;

public abstract class AbstractConvertPlugIn {
    public void beforeGetSourceData(BeforeGetSourceDataEventArgs e) {
    }

    public void afterGetSourceData(AfterGetSourceDataEventArgs e) {
    }

    public void afterFieldMapping(AfterFieldMappingEventArgs e) {
    }

    public void beforeCreateLink(BeforeCreateLinkEventArgs e) {
    }

    public void afterCreateLink(AfterCreateLinkEventArgs e) {
    }
}
