#!/bin/sh
# Restarts the storage agent on Linux. The tray runs this script from the install root
# (TrayIconController.restartService) inside the agent's own process in desktop mode, and the agent
# runs it itself in service mode (ServiceRelaunchHelper.relaunch), so that process is the script's
# parent: it is stopped with the agent's own "cli stop --force" (its "service" mode word dropped)
# and, once it has ended, started again with the same command line, folder and environment.
pid=$PPID
cd "$(readlink /proc/$pid/cwd)" || exit 1
start=$(mktemp) && stop=$(mktemp) || exit 1
cp /proc/$pid/cmdline "$start" && sed -z '${/^service$/d}' "$start" > "$stop" && printf 'cli\0stop\0--force\0' >> "$stop"
setsid sh -c 'xargs -0 env < "$1"; while kill -0 "$0"; do sleep 1; done; xargs -0 env < "$2"; rm -f "$1" "$2"' \
	"$pid" "$stop" "$start" < /dev/null > /dev/null 2>&1 &
