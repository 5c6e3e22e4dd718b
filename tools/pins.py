#!/usr/bin/env python3
"""The R rule: pins every resource that the committed R.java names and that exists to R.java's value.

Args: R.java, the values folder to write[, the output of `aapt dump resources` of a first, unpinned run].
Writes ids.xml (every id of R.java, so that aapt 1 sees it defined) and, given the dump, public.xml (the pins).
"""
import re, sys

r_java, out, dump = (sys.argv[1:] + [None])[:3]
committed, kind = {}, None
for line in open(r_java, encoding='utf-8'):
    m = re.search(r'static final class (\w+)', line)
    if m:
        kind = m.group(1)
    m = re.search(r'public static int (\w+) = (\d+);', line)
    if m:
        committed[(kind, m.group(1))] = int(m.group(2))
ids = sorted(n for t, n in committed if t == 'id')
with open(out + '/ids.xml', 'w', encoding='utf-8') as f:
    f.write('<?xml version="1.0" encoding="utf-8"?>\n<resources>\n')
    f.writelines('  <item type="id" name="%s"/>\n' % n for n in ids)
    f.write('</resources>\n')
if not dump:
    sys.exit()
existing = set(re.findall(r'resource 0x[0-9a-f]+ [\w.]+:(\w+)/([\w.]+):', open(dump, encoding='utf-8').read()))
pins = sorted((t, n, committed[(t, n.replace('.', '_'))]) for t, n in existing if (t, n.replace('.', '_')) in committed)
with open(out + '/public.xml', 'w', encoding='utf-8') as f:
    f.write('<?xml version="1.0" encoding="utf-8"?>\n<!-- generated from R.java by tools/pins.py -->\n<resources>\n')
    f.writelines('  <public type="%s" name="%s" id="0x%08x"/>\n' % p for p in pins)
    f.write('</resources>\n')
