#!/usr/bin/env python3
"""Compiles every Kotlin file of src/main/java, the left-out ones too, with stubs/ (kotlinc reads the
Java files for their declarations but javac does not run, nor Room's processor), and lists the errors, to see what is
still missing and who needs it. Usage:
  build/errors.py                 counts, and the names most often unresolved
  build/errors.py PATTERN...      the errors whose line matches any PATTERN (a regex: a path,
                                  a type name, a message), e.g. build/errors.py 'Settings' util/Log
Saves the whole list in app/target/errors.txt."""
import collections, os, re, subprocess, sys

root = os.path.dirname(os.path.dirname(os.path.abspath(__file__)))
out = subprocess.run(['mvn', '-B', '-o', 'compile', '-Dsources.all=true', '-Dkapt.phase=none'], cwd=root,
                     capture_output=True, text=True).stdout
errs = []
for m in re.finditer(r'^\[ERROR\] \S*/app/target/src/(\S+?\.kt): \((\d+), \d+\) (.*)$', out, re.M):
    errs.append('%s:%s: %s' % (m.group(1), m.group(2), m.group(3)))
os.makedirs(os.path.join(root, 'app', 'target'), exist_ok=True)
open(os.path.join(root, 'app', 'target', 'errors.txt'), 'w').write('\n'.join(errs) + '\n')
pats = [re.compile(p) for p in sys.argv[1:]]
if pats:
    for e in errs:
        if any(p.search(e) for p in pats):
            print(e)
else:
    files = {e.split(':', 1)[0] for e in errs}
    names = collections.Counter(m.group(1) for e in errs for m in [re.search(r'Unresolved reference:? `?(\w+)', e)] if m)
    print('%d errors in %d files' % (len(errs), len(files)))
    print('most often unresolved:', ', '.join('%s %d' % kv for kv in names.most_common(40)))
    if not errs and 'BUILD SUCCESS' not in out:
        print('\n'.join(l for l in out.splitlines() if l.startswith('[ERROR]'))[:3000])
