#!/usr/bin/env bash
# Starts the app under Robolectric as a device does (see src/test/java/.../StartApp.java):
# BlockerApplication from the manifest, then the launcher activity, or the activity named by the
# first argument (like `am start`: a simple name such as SplashActivity, or a full class name),
# following each activity that one starts. Prints the screen it lands on and saves its PNG under
# target/.
cd "$(dirname "$0")/.."
mvn -q test -Dtest=StartApp -Dstart="${1:-}" -Dsurefire.failIfNoSpecifiedTests=false
