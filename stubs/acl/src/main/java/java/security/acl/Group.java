/*
 * Stand-in for java.security.acl.Group, which JDK 14 removed. PicketBox's login modules still name
 * it, so this interface is built on its own and put on -Xbootclasspath/a at run and test time (the
 * JVM refuses a java.* class from the class path).
 */
package java.security.acl;

import java.security.Principal;
import java.util.Enumeration;

/**
 * A named group of principals.
 */
public interface Group extends Principal {

    boolean addMember(Principal user);

    boolean removeMember(Principal user);

    boolean isMember(Principal member);

    Enumeration<? extends Principal> members();
}
