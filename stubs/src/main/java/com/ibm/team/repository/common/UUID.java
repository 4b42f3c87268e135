// Stand-in for the platform: the item id of the repository.
package com.ibm.team.repository.common;

public final class UUID {

	private final java.util.UUID value;

	private UUID(java.util.UUID value) {
		this.value = value;
	}

	public static UUID valueOf(String text) {
		return new UUID(java.util.UUID.fromString(text));
	}

	public String toString() {
		return value.toString();
	}

	public boolean equals(Object object) {
		return object instanceof UUID && value.equals(((UUID) object).value);
	}

	public int hashCode() {
		return value.hashCode();
	}
}
