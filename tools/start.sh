#!/usr/bin/env bash
# Starts the app under Robolectric as a device does. The start path does not compile yet.
echo "The app's start path (BlockerApplication, WelcomeScreenActivity) does not compile yet: see README.md." >&2
exit 1
