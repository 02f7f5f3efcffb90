// Stand-in for the Newland ME11 (audio jack) reader SDK's controller interface (not served here).
package com.newland.controller;

public interface NewLandADController {
}
