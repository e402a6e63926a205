/*
 * Declares an empty class Test with no members or behavior.
 */
package com.prilelor.chargeyunying

class Test
