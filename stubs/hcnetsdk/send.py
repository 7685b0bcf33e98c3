#!/usr/bin/env python3
"""Sends one command to the HK device stand-in (hcnetsdk_stub.c, loaded in the gateway) on its trigger port and
prints the answer:  python3 stubs/hcnetsdk/send.py state | swipe <card> [door] [temp] | face <card> [temp] |
match <PID> <channel> | remote <card> [temp] | heartbeat | clock <seconds>   (port: $HIK_TRIGGER_PORT or 7660)"""
import os, socket, sys
s = socket.socket(socket.AF_INET, socket.SOCK_DGRAM)
s.settimeout(20)
s.sendto(" ".join(sys.argv[1:]).encode(), ("127.0.0.1", int(os.environ.get("HIK_TRIGGER_PORT", "7660"))))
print(s.recv(65535).decode(), end="")
