/*
 * Demo server bound to port 5556 on all interfaces. It exposes the request handlers of Service
 * plus a schema naming three AbstractParent subclasses. describe takes a parameter declared as the
 * abstract base and branches on its concrete subtype. installTerminal reports progress through
 * NoticeSender before returning its result, and getValues returns a fixed list.
 */
package com.bridalio.messaging.demo;

import com.bridalio.messaging.server.MessagingServer;
import com.bridalio.messaging.server.MessagingServerBuilder;
import com.bridalio.messaging.server.NoticeSender;
import com.bridalio.messaging.server.annotation.Param;
import com.bridalio.messaging.server.annotation.RequestHandler;

import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Map;

public class Server {
	public static void main(String[] args) {
		// Registers the same names as the demo Client's schema.
		MessagingServer server = MessagingServerBuilder.newMessagingServer()
				.bindTo("tcp://*:5556")
				.forServices(new Service())
				.withSchema(
						MessagingServerBuilder.newSchema()
								.register("Child1", Child1.class)
								.register("Child2", Child2.class)
								.register("GrandChild", GrandChild.class))
				.build();
		server.start();
	}

	public static class Service {
		/**
		 * person is declared as the abstract base, so which branch runs depends on the concrete
		 * object the framework supplies.
		 */
		@RequestHandler
		public String describe(@Param(name = "person") AbstractParent person) {
			// GrandChild is a Child1, so it has to be checked first
			if (person instanceof GrandChild) {
				GrandChild child = (GrandChild) person;
				return "A grandchild with name: [" + child.getName() + "] and [" + child.getToyCount() + "] toys";
			} else if (person instanceof Child1) {
				Child1 child = (Child1) person;
				return "A child1 with name: [" + child.getName() + "] and age: [" + child.getAge() + "]";
			} else if (person instanceof Child2) {
				Child2 child = (Child2) person;
				return "A child2 with name: [" + child.getName() + "] and is married: [" + child.isMarried() + "]";
			}

			// Reached for null, because instanceof is false for it, and for any subtype not tested
			// above.
			return "unknown person";
		}

		/**
		 * Sends five notices, 20 through 100, one per second, then returns a one-entry map.
		 */
		@RequestHandler("terminal-installation")
		public Map<String, Object> installTerminal(NoticeSender sender) {
			for (int i = 1; i <= 5; i++) {
				try {
					Thread.sleep(1000);
				} catch (InterruptedException e) {
					// Restores the interrupt flag and stops early, so fewer than five notices are
					// sent, but the map is still returned.
					Thread.currentThread().interrupt();
					break;
				}

				sender.sendNotice(i * 20);
			}

			return Collections.singletonMap("aaa", 10);
		}

		@RequestHandler
		public List<Integer> getValues() {
			return Arrays.asList(1, 2, 3);
		}
	}

	/**
	 * Base of the demo hierarchy. GrandChild extends Child1, so instanceof Child1 is also true for
	 * a GrandChild.
	 */
	public abstract static class AbstractParent {
		private String name;

		protected AbstractParent(String name) {
			this.name = name;
		}

		public String getName() {
			return name;
		}
	}

	public static class Child1 extends AbstractParent {
		private int age;

		public Child1(String name, int age) {
			super(name);
			this.age = age;
		}

		public int getAge() {
			return age;
		}
	}

	public static class Child2 extends AbstractParent {
		private boolean married;

		public Child2(String name, boolean married) {
			super(name);
			this.married = married;
		}

		public boolean isMarried() {
			return married;
		}
	}

	public static class GrandChild extends Child1 {
		private int toyCount;

		public GrandChild(String name, int age, int toyCount) {
			super(name, age);
			this.toyCount = toyCount;
		}

		public int getToyCount() {
			return toyCount;
		}
	}
}
