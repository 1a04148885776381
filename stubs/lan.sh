#!/bin/sh
# Stand-in LAN: two network namespaces joined by a veth pair whose ends are both named eth0, so
# that the program's multicast reaches only the device stand-ins and never leaves this machine.
# codec-mgr (10.97.0.1/24) holds the program and its tests, codec-dev (10.97.0.2/24) the devices.
# Run as root; safe to run again.
set -e
for ns in codec-mgr codec-dev; do
  ip netns add $ns 2>/dev/null || true
done
ip -n codec-mgr link show eth0 >/dev/null 2>&1 ||
  ip link add eth0 netns codec-mgr type veth peer name eth0 netns codec-dev
ip -n codec-mgr addr replace 10.97.0.1/24 dev eth0
ip -n codec-dev addr replace 10.97.0.2/24 dev eth0
for ns in codec-mgr codec-dev; do
  ip -n $ns link set lo up
  ip -n $ns link set eth0 up
done
