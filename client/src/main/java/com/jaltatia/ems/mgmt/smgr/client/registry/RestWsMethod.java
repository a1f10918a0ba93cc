/*
 * Selects whether RestWsCallExecutor sends with HttpClient post or get.
 */
package com.jaltatia.ems.mgmt.smgr.client.registry;

enum RestWsMethod {
	GET, POST;
}
