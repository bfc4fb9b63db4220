/*
 * Declares an empty package-private class with no members, which WebSocketManager extends.
 */
package com.talbeto.fish.util;

class BaseClient {
}
