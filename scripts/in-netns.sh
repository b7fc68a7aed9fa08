#!/bin/sh
# Runs a command inside a private network namespace of its own, where a veth pair gives server
# discovery a broadcast subnet (10.77.0.0/24) that exists only there: no traffic leaves the machine.
# Usage: scripts/in-netns.sh COMMAND [ARGS...]   (as root; as a normal user it maps root with -r)
cd "$(dirname "$0")/.." || exit 1
[ "$(id -u)" = 0 ] && U="unshare -n" || U="unshare -rn"
exec $U sh -c 'ip link set lo up && ip link add disc0 type veth peer name disc1 &&
  ip addr add 10.77.0.1/24 brd 10.77.0.255 dev disc0 && ip link set disc0 up && ip link set disc1 up &&
  exec "$@"' in-netns "$@"
