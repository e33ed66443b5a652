package it.norvitra.puma.example;

import it.norvitra.puma.core.Group;
import it.norvitra.puma.core.PumaManager;
import it.norvitra.puma.core.PumaManagerFactory;
import it.norvitra.puma.core.User;

import java.util.Iterator;

/**
 * The README's example: gets the manager configured by defaults.properties and the test
 * puma.properties (H2 in memory), creates a user and a group, adds the user to the group, checks
 * the password and lists the users.
 */
public class Example {

	public static void main(String[] args) throws Exception {
		PumaManager manager = PumaManagerFactory.getPumaManager();

		User user = new User(manager.getUserAttributes());
		user.setDn("mrossi");
		user.setFullName("Mario Rossi");
		user.setPassword("Secret123");
		user.set("email", "mrossi@example.com");
		manager.createUser(user);

		Group group = new Group(manager.getGroupAttributes());
		group.setDn("sales");
		group.setFullName("Sales");
		manager.createGroup(group);
		manager.addMember(group, user);

		System.out.println("checkUser(mrossi, Secret123) = " + manager.checkUser("mrossi", "Secret123"));
		System.out.println("checkUser(mrossi, wrong) = " + manager.checkUser("mrossi", "wrong"));
		System.out.println("members of sales = " + manager.getMembers(group));
		for (Iterator it = manager.getUsers(null, 0, 10).iterator(); it.hasNext();) {
			User u = (User) it.next();
			System.out.println("user " + u.getDn() + " (" + u.getFullName() + "), email " + u.get("email"));
		}
	}
}
