// Stand-in for the Newland ME30 (Bluetooth) reader SDK's controller interface (not served here).
package com.newland.controller;

public interface NewLandBTController {
}
