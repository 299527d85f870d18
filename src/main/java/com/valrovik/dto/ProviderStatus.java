/*
 * Names four provider states as plain constants with no attached values or behaviour.
 */
package com.valrovik.dto;

public enum ProviderStatus {
	SWITCH_OFF,
	FORCED_CLOSE,
	DATA_LIMIT_EXCEED,
	UNKNOWN
}
