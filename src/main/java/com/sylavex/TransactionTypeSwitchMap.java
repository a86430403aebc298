package com.sylavex;

/**
 * Has no members; final and package-private, so only com.sylavex can refer to it.
 */
final class TransactionTypeSwitchMap {
}
