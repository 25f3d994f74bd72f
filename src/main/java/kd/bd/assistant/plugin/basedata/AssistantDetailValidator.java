/*
 * Operation plugin that loads the assistant data's own enable, parent, create org and control
 * strategy fields, its group's control settings, and its parent's enable flag and group, then
 * attaches an AssistantSaveValidator to the operation.
 */
package kd.bd.assistant.plugin.basedata;

import kd.bos.entity.plugin.AbstractOperationServicePlugIn;
import kd.bos.entity.plugin.AddValidatorsEventArgs;
import kd.bos.entity.plugin.PreparePropertysEventArgs;

public class AssistantDetailValidator extends AbstractOperationServicePlugIn {

    public static final String GROUP_ID = "group.id";
    private static final String PROP_GROUP = "group";
    private static final String PROP_GROUP_STRATEGY = "group.ctrlstrategy";
    private static final String PROP_GROUP_VIEW = "group.ctrlview";
    private static final String PROP_GROUP_ORG = "group.createorg";
    private static final String PROP_GROUP_CLOUD = "group.fbizcloudid";
    private static final String PROP_GROUP_CONTROL = "group.isgroupcontrol";
    private static final String PROP_PARENT_ENABLE = "parent.enable";
    private static final String PROP_PARENT_GROUP = "parent.group";

    @Override
    public void onPreparePropertys(PreparePropertysEventArgs e) {
        e.getFieldKeys().add("enable");
        e.getFieldKeys().add("parent");
        e.getFieldKeys().add("createorg");
        e.getFieldKeys().add("ctrlstrategy");

        // Dotted keys pull the named properties of the referenced group and parent into the loaded
        // data, so a validator can read them from each data entity.
        e.getFieldKeys().add(PROP_GROUP);
        e.getFieldKeys().add(PROP_GROUP_STRATEGY);
        e.getFieldKeys().add(PROP_GROUP_VIEW);
        e.getFieldKeys().add(PROP_GROUP_ORG);
        e.getFieldKeys().add(PROP_GROUP_CLOUD);
        e.getFieldKeys().add(PROP_GROUP_CONTROL);

        e.getFieldKeys().add(PROP_PARENT_ENABLE);
        e.getFieldKeys().add(PROP_PARENT_GROUP);
    }

    @Override
    public void onAddValidators(AddValidatorsEventArgs e) {
        // The base handler runs before the save validator is added.
        super.onAddValidators(e);
        e.addValidator(new AssistantSaveValidator());
    }

}
