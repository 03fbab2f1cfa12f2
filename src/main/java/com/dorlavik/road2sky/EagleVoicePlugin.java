package com.dorlavik.road2sky;

import com.getcapacitor.annotation.CapacitorPlugin;

// The same speech plugin as EagleFlightVoice, under the name "EagleVoice" that the page may call.
@CapacitorPlugin(name = "EagleVoice")
public class EagleVoicePlugin extends EagleFlightVoicePlugin {}
