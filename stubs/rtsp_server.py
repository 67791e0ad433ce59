#!/usr/bin/python3
# Stand-in for the streaming device: serves a live 320x240 test picture at
# rtsp://127.0.0.1:PORT/screenlive (PORT: 8554 or the first argument).
import sys

import gi

gi.require_version("Gst", "1.0")
gi.require_version("GstRtspServer", "1.0")
from gi.repository import GLib, Gst, GstRtspServer

Gst.init(None)
server = GstRtspServer.RTSPServer(address="127.0.0.1", service=sys.argv[1] if len(sys.argv) > 1 else "8554")
factory = GstRtspServer.RTSPMediaFactory()
factory.set_launch("( videotestsrc is-live=true ! video/x-raw,width=320,height=240,framerate=15/1"
                   " ! x264enc tune=zerolatency ! rtph264pay name=pay0 pt=96 )")
server.get_mount_points().add_factory("/screenlive", factory)
server.attach(None)
GLib.MainLoop().run()
