package extensions;

import java.util.ArrayList;
import java.util.List;

/**
 * A group's setup that also carries its member jids (layout in GroupInfoExtension).
 */
public abstract class MemberListExtension extends GroupInfoExtension {
    public final List<String> members = new ArrayList<String>();

    protected MemberListExtension(String namespace) {
        super(namespace);
    }

    @Override
    protected void addMember(String jid) {
        if (!members.contains(jid)) {
            members.add(jid);
        }
    }

    @Override
    protected String membersXml() {
        return membersXml(members);
    }
}
